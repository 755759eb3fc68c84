/*
 * Mutable client record of nine string fields, all defaulting to empty.
 */
package com.draritra.toolboxchile.objects

import java.io.Serializable

/**
 * Being Serializable, any field added later must also be serializable; data-class equality
 * compares every field.
 */
data class DatosCliente (
    var rut: String = "",
    var nombre: String = "",
    var ciudad: String = "",
    var comuna: String = "",
    var email: String = "",
    var calle : String = "",
    var piso : String = "",
    var dpto: String = "",
    var estadoComercial: String = ""
) : Serializable

/*
 * Mutable holder for one forum reply; defaults allow a no-argument constructor.
 */
package com.draritra.toolboxchile.objects

class DataRespuestaForo (

    var idForo: Int = 0,
    var fechaIngreso : String = "",
    var contenido : String = "",
    var usuario : String = "",
    var tituloForo : String = ""
    )

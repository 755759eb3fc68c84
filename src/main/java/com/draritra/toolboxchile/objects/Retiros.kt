/*
 * Holds a changeable attribute and value pair alongside a list of ElementFormulario entries.
 */
package com.draritra.toolboxchile.objects

data class Retiros(
    var atributo: String,
    var valor: String,
    val elements: List<ElementFormulario>
)

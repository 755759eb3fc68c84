/*
 * Mutable data class of four strings; generated equality compares all four.
 */
package com.draritra.toolboxchile.objects

data class ParametrosTif (
    var idAccesorio: String,
    var fotoFalla: String,
    var fotoCodigo: String,
    var serie: String
)

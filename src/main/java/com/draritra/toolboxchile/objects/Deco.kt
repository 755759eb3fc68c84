/*
 * Mutable value record of three strings, each defaulting to empty.
 */
package com.draritra.toolboxchile.objects

data class Deco (
    var label: String = "",
    var serieDeco: String = "",
    var serieTarjeta: String = ""
)

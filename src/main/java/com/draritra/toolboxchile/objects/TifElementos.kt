/*
 * Top of the element, fault and accessory nesting; the no-argument constructor gives an empty name
 * and list.
 */
package com.draritra.toolboxchile.objects

data class TifElementos(var elemento: String, var fallas: List<TifFalla>) {
    constructor() : this("", listOf())
}

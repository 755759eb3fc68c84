/*
 * Fault name with its TifAccessorio list; the no-argument constructor gives an empty name and
 * list.
 */
package com.draritra.toolboxchile.objects

data class TifFalla(var nomFalla: String, var accesorios: List<TifAccessorio>) {
    constructor() : this("", listOf())
}

/*
 * Holds mutable type, message and state strings; the empty constructor blanks all three.
 */
package com.draritra.toolboxchile.objects

data class BotonDataTopologica(
        var type: String,
        var message: String,
        var state: String) {
    constructor() : this("", "", "")
}

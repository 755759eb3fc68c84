/*
 * Immutable value holding a port quantity as a string, not a number.
 */
package com.draritra.toolboxchile.objects.central_virtual

data class NumberOfPorts(
    val quantity: String
)

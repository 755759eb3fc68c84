/*
 * Immutable value holding a single address line; equality compares that line.
 */
package com.draritra.toolboxchile.objects.central_virtual

data class Address(
    val addressLine1: String
)

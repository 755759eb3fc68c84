/*
 * Immutable contact holding a name and number, both kept as strings.
 */
package com.draritra.toolboxchile.objects.central_virtual

data class Contact(
    val contactName: String,
    val contactNumber: String
)

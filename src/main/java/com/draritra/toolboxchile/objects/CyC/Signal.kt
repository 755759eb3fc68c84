/*
 * Mutable value pairing an internal name with a display name.
 */
package com.draritra.toolboxchile.objects.CyC

data class Signal (
    var name: String,
    var displayName: String
)

/*
 * Mutable holder for a status, message, platform type and completion flag.
 */
package com.draritra.toolboxchile.objects.CyC

data class Result (
    var status: String,
    var msg: String,
    var PlatformType: String,
    var isDone: Boolean
)

/*
 * Bundles four mutable text values; equality and copy() use all four.
 */
package com.draritra.toolboxchile.objects

data class Diagnostics(
    var Backend: String,
    var Verification: String,
    var Resolution: String,
    var Msg: String
)

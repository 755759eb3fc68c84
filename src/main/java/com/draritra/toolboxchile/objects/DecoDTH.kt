/*
 * Value record without defaults, so construction must supply all three fields.
 */
package com.draritra.toolboxchile.objects

data class DecoDTH (
    var potencia: String,
    var verOK: Boolean,
    var verNOK: Boolean
)

/*
 * Holds one certification entry: execution date, STBID, STBMAC, result text and a Details object.
 */
package com.draritra.toolboxchile.objects

data class Certifications (
        var DateExecution: String,
        var STBID: String,
        var STBMAC: String,
        var CertificationResult: String,
        var Details: Details
)

/*
 * Groups backend and SO name strings, a mutable response list, and certifications both as an
 * object and as text.
 */
package com.draritra.toolboxchile.objects

data class SOResponse(
    var Backend: String,
    var SOName: String,
    var Response: ArrayList<String>,
    var STBCertifications: STBCertifications,
    var STBCertificationsText: String
)

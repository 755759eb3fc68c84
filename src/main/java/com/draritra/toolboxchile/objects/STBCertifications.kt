/*
 * Associates an alias id with a list of Certifications; data class equality compares both.
 */
package com.draritra.toolboxchile.objects

data class STBCertifications(
    var AliasId: String,
    var Certifications: List<Certifications>,
)

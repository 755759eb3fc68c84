/*
 * Groups a certificate name, technology, certify flag and two CertifyBy values.
 */
package com.draritra.toolboxchile.objects

data class ObjectCert(
    var certName: String,
    var canCertify: Boolean,
    var technology: String,
    var certifyByToolbox: CertifyBy,
    var certifyByHADA: CertifyBy
)

/*
 * Bundles an Android Context with the string fields BroadCastCertification hands to
 * CertifyIPTVTask to start certification.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

import android.content.Context

data class CertifyData(
    val context: Context,
    val apptNumber: String,
    val activityId: String,
    val subscriberId: String,
    val requestingIp: String,
    val hadaId: String,
    val signalName: String,
    val techType: String,
    val certType: String
)

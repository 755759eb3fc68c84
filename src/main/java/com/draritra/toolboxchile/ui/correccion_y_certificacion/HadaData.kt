/*
 * Fields read from the reply's Data object, with Signals already converted to Signal objects.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

import com.draritra.toolboxchile.objects.CyC.Signal

data class HadaData(
    val hadaId: String,
    val hadaDisplayName: String,
    val signals: List<Signal>,
    val msgExt: String,
    val diag: String,
    val resultResponse: String
)

/*
 * Parsed broadcast reply with the Return code and description, statusCert and optional HadaData.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

data class HadaCertResponse(
    val code: String,
    val description: String,
    val statusCert: String,
    val hadaData: HadaData?
)

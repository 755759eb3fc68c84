/*
 * Pairs the certification request fields with a TimerConfig as one input.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

data class InputCertifyData(
    val certifyData: CertifyData,
    val timerConfig: TimerConfig
)

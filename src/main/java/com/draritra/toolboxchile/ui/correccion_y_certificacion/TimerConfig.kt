/*
 * Immutable data class grouping numReint, secondsToWaitNotif and fromLiv, with generated equality
 * and copy.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

data class TimerConfig (
    val numReint: Int,
    val secondsToWaitNotif: Int,
    val fromLiv: Boolean
)

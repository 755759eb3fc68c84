/*
 * Pairs a DialogInterface setter with a parameterless execute action.
 */
package com.draritra.toolboxchile.ui.correccion_y_certificacion

import android.content.DialogInterface

interface DialogAction {
    fun setDialogInterface(dialogInterface: DialogInterface)
    fun execute()
}

/*
 * Callback that reports which SettingsData item had its edit button pressed.
 */
package com.draritra.toolboxchile.interfaces;

import com.draritra.toolboxchile.objects.SettingsData;

public interface OnEditButtonPressedListener {
    void onEditClick(SettingsData listItem);
}

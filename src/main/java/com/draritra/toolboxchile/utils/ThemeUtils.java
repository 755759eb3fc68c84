/*
 * Applies either the dark style or the default style to an activity's theme, chosen by the
 * Globales flag.
 */
package com.draritra.toolboxchile.utils;

import android.app.Activity;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;

public class ThemeUtils {

    public static void applyTheme(Activity mActivity) {
        // The cast requires the app's Application class to be Globales.
        Globales globales = (Globales) mActivity.getApplicationContext();
        if (globales.isDarkTheme()) {
            mActivity.getTheme().applyStyle(R.style.DarkTheme, true);
        } else {
            mActivity.getTheme().applyStyle(R.style.AppTheme, true);
        }
    }

}

package com.draritra.toolboxchile.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, used to lay out the main menu's button grid.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}

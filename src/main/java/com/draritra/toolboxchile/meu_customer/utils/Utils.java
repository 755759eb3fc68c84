/*
 * Holds the signed-in user name in a static field that is shared by the whole process, formats
 * epoch milliseconds as date-time text, and loads an image URL into an ImageView as a circle
 * through Glide.
 */
package com.draritra.toolboxchile.meu_customer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class Utils {
    /**
     * Static, so every caller sees the same value; it stays null until setCurrentUser runs.
     */
    private static String currentUser;

    public static String getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(String currentUser) {
        Utils.currentUser = currentUser;
    }

    public static String formatDateTime(long timestamp) {
        Timestamp stamp = new Timestamp(timestamp);
        // A new formatter is built on each call, in the device's default time zone, so 0 gives
        // "1970-01-01 00:00:00" only where that zone is UTC.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.format(stamp);
    }

    public static void displayRoundImageFromUrl(final Context ctx, String url, final ImageView imageView) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .dontAnimate();

        // Glide center-crops the bitmap with no fade; setResource then wraps it in a circular
        // drawable in place of the plain bitmap.
        Glide.with(ctx)
                .asBitmap()
                .apply(options)
                .load(url)
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(ctx.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

}

/*
 * Helpers for the recommendation screen: they turn bitmaps into Base64 PNG text and back, and load
 * the repeater recommendation GIF with Glide behind a spinning placeholder.
 */
package com.draritra.toolboxchile.ui.heat_map.recomendation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import androidx.lifecycle.ViewModel;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.draritra.toolboxchile.Globales;

import java.io.ByteArrayOutputStream;

public class RecomendationViewModel extends ViewModel {

    private final Context mContext;

    public RecomendationViewModel(Context  mContext) {
        this.mContext=mContext;
    }

    public String bitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The resulting string can be
        // passed back to StringToBitMap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public void loadGif(ImageView gifImageView) {
        Globales globales=(Globales) mContext.getApplicationContext();
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(mContext);
        circularProgressDrawable.setStrokeWidth(5f);
        circularProgressDrawable.setCenterRadius(30f);
        circularProgressDrawable.start();
        // Glide shows the spinner placeholder until the GIF from the globals URL or path has
        // loaded, and scales the GIF to fit the view.
        Glide.with(mContext).load(globales.getRepetidorRecGif())
                .fitCenter()
                .placeholder(circularProgressDrawable)
                .into(gifImageView);
    }

    public Bitmap StringToBitMap(String encodedString) {
        try {
            // Returns null in two cases: when the string is not valid Base64 (the exception is
            // caught) and when the bytes do not decode to an image.
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }
}

// Stand-in for the Toasty library (not served): plain Android toasts with the calls the app makes;
// the kind of toast is given by its icon and background tint.
package es.dmoral.toasty;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class Toasty {
    private static final int INFO = Color.parseColor("#3F51B5");
    private static final int SUCCESS = Color.parseColor("#388E3C");
    private static final int ERROR = Color.parseColor("#D50000");
    private static final int NORMAL = Color.parseColor("#353A3E");

    public static Toast normal(Context context, CharSequence message) {
        return custom(context, message, null, NORMAL, Toast.LENGTH_SHORT, false);
    }

    public static Toast info(Context context, CharSequence message) {
        return info(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration) {
        return custom(context, message, icon(context, android.R.drawable.ic_dialog_info), INFO, duration, true);
    }

    public static Toast success(Context context, CharSequence message) {
        return success(context, message, Toast.LENGTH_SHORT, true);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return success(context, message, duration, true);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, icon(context, android.R.drawable.checkbox_on_background), SUCCESS, duration, withIcon);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return error(context, message, duration, true);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return custom(context, message, icon(context, android.R.drawable.ic_delete), ERROR, duration, withIcon);
    }

    public static Toast custom(Context context, CharSequence message, Drawable icon, int duration, boolean withIcon) {
        return custom(context, message, icon, NORMAL, duration, withIcon);
    }

    public static Toast custom(Context context, CharSequence message, int iconRes, int tintColor, int duration,
                               boolean withIcon, boolean shouldTint) {
        // Without shouldTint the NORMAL colour is used; Toasty itself shows its untinted default
        // frame.
        return custom(context, message, icon(context, iconRes), shouldTint ? tintColor : NORMAL, duration, withIcon);
    }

    private static Drawable icon(Context context, int res) {
        // Platform drawables replace Toasty's own icons, and unlike Toasty they are not tinted
        // white.
        return context.getResources().getDrawable(res, context.getTheme());
    }

    private static Toast custom(Context context, CharSequence message, Drawable icon, int tint, int duration, boolean withIcon) {
        Toast toast = Toast.makeText(context, message, duration);
        LinearLayout layout = new LinearLayout(context);
        layout.setBackgroundTintList(ColorStateList.valueOf(tint));
        // A flat rectangle; Toasty itself tints a rounded frame drawable.
        layout.setBackgroundColor(tint);
        // A null icon is skipped even with withIcon set; Toasty itself throws
        // IllegalArgumentException.
        if (withIcon && icon != null) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            layout.addView(image);
        }
        TextView text = new TextView(context);
        text.setTextColor(Color.WHITE);
        text.setText(message);
        layout.addView(text);
        toast.setView(layout);
        return toast;
    }
}

/*
 * An AlertDialog.Builder that inflates its own title and message layouts in the constructor and
 * routes the title, icon and message setters into those views instead of the platform ones. The
 * custom title view is installed immediately. The message view is attached only when a real
 * message arrives, so a dialog built without one gets no message area.
 */
package com.draritra.toolboxchile.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draritra.toolboxchile.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    private TextView mTitle;
    private ImageView mIcon;
    private TextView mMessage;
    private View customTitle,customMessage;

    public CustomAlertDialogBuilder(Context context, int theme) {
        super(context, theme);
        customTitle = View.inflate(context, R.layout.alert_dialog_title, null);
        mTitle = (TextView) customTitle.findViewById(R.id.alertTitle);
        mIcon = (ImageView) customTitle.findViewById(R.id.icon);
        setCustomTitle(customTitle);

        customMessage = View.inflate(context, R.layout.alert_dialog_message, null);
        mMessage = (TextView) customMessage.findViewById(R.id.message);
    }

    @Override
    public CustomAlertDialogBuilder setTitle(int titleId) {
        mTitle.setText(titleId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(int messageId) {
        // -1 is treated as no message, so the custom message view is not attached and the text is
        // left untouched.
        if (messageId != -1) {
            setView(customMessage);
            mMessage.setText(messageId);
        }
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(CharSequence message) {
        // An empty message leaves the view unattached; a null message throws here because toString
        // is called on it.
        if (!message.toString().isEmpty()) {
            setView(customMessage);
            mMessage.setText(message);
        }
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(int iconId) {
        // This only ever makes the icon visible and never hides it; the image is set even when the
        // id is -1.
        if (iconId != -1) {
            mIcon.setVisibility(View.VISIBLE);
        }
        mIcon.setImageResource(iconId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(Drawable icon) {
        // As with the id version, a null drawable does not hide an icon made visible earlier; it
        // only clears the image.
        if (icon != null) {
            mIcon.setVisibility(View.VISIBLE);
        }
        mIcon.setImageDrawable(icon);
        return this;
    }
}

// Stand-in for the MaterialDialogs library (the served one needs the old support library):
// an indeterminate progress dialog with a message, built by the Builder members the app calls.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.content.res.ColorStateList;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MaterialDialog extends Dialog {
    private final TextView contentView;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        LinearLayout layout = new LinearLayout(builder.context);
        int pad = (int) (24 * builder.context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        ProgressBar progressBar = new ProgressBar(builder.context);
        progressBar.setIndeterminate(builder.indeterminate);
        if (builder.widgetColor != 0) progressBar.setIndeterminateTintList(ColorStateList.valueOf(builder.widgetColor));
        contentView = new TextView(builder.context);
        contentView.setPadding(pad, 0, 0, 0);
        contentView.setText(builder.content);
        if (builder.contentColor != 0) contentView.setTextColor(builder.contentColor);
        if (builder.progress) layout.addView(progressBar);
        layout.addView(contentView);
        setContentView(layout);
        if (builder.backgroundColor != 0 && getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        setCancelable(builder.cancelable);
    }

    public final void setContent(CharSequence content) {
        contentView.setText(content);
    }

    public static class Builder {
        private final Context context;
        private CharSequence content;
        private int contentColor;
        private boolean progress;
        private boolean indeterminate;
        private boolean cancelable = true;
        private int backgroundColor;
        private int widgetColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColor(int color) {
            this.contentColor = color;
            return this;
        }

        /**
         * The max argument is ignored in this stub, and the bar is always a default circular
         * ProgressBar; in MaterialDialogs, indeterminate false gives a horizontal bar whose
         * maximum is max.
         */
        public Builder progress(boolean indeterminate, int max) {
            this.progress = true;
            this.indeterminate = indeterminate;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder widgetColor(int color) {
            this.widgetColor = color;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }
}

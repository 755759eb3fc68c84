// Stand-in for FancyShowCaseView (not served): a plain full-screen overlay in the given colour with
// the title; a tap anywhere removes it and calls the listener's onDismiss.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;
    private final DismissListener dismissListener;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        dismissListener = builder.dismissListener;
        setBackgroundColor(builder.backgroundColor);
        setClickable(true);
        TextView title = new TextView(activity);
        if (builder.titleStyle != 0) title.setTextAppearance(activity, builder.titleStyle);
        title.setText(builder.title);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        title.setGravity(builder.titleGravity);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> hide());
    }

    public void show() {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void hide() {
        if (getParent() != null) ((ViewGroup) getParent()).removeView(this);
        // Always null, as this builder takes no showcase id; the library passes the id set on its
        // builder.
        if (dismissListener != null) dismissListener.onDismiss(null);
    }

    public static class Builder {
        private final Activity activity;
        private String title;
        private int titleStyle;
        private int titleGravity = android.view.Gravity.CENTER;
        private int backgroundColor = 0xCC000000;
        private DismissListener dismissListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** The overlay is plain: the focused view is not cut out. */
        public Builder focusOn(View view) {
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleStyle(int style, int gravity) {
            this.titleStyle = style;
            this.titleGravity = gravity;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder dismissListener(DismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}

// Stand-in for TextJustify-Android's DocumentView (not served): a view holding a TextView, styled
// through getDocumentLayoutParams(); JUSTIFIED uses the platform's inter-word justification.
package com.bluejamesbond.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DocumentView extends FrameLayout {
    private final TextView textView;
    private final DocumentLayoutParams params = new DocumentLayoutParams();

    public DocumentView(Context context) {
        this(context, null);
    }

    public DocumentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public DocumentLayoutParams getDocumentLayoutParams() {
        return params;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    /** Text settings; each applies at once to the text shown. */
    public class DocumentLayoutParams {
        // Named in full: inside a View, TextAlignment means View's own annotation.
        public void setTextAlignment(com.bluejamesbond.text.style.TextAlignment alignment) {
            if (alignment == com.bluejamesbond.text.style.TextAlignment.JUSTIFIED && Build.VERSION.SDK_INT >= 26) {
                textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }
        }

        public void setTextSize(int unit, float size) {
            textView.setTextSize(unit, size);
        }

        public void setTextFakeBold(boolean fakeBold) {
            textView.getPaint().setFakeBoldText(fakeBold);
            textView.invalidate();
        }

        public void setTextTypeface(Typeface typeface) {
            textView.setTypeface(typeface);
        }

        public void setTextColor(int color) {
            textView.setTextColor(color);
        }
    }
}

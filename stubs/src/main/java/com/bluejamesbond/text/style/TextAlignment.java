// Stand-in for TextJustify-Android's TextAlignment (not served): the alignment the app asks for.
package com.bluejamesbond.text.style;

public enum TextAlignment {
    JUSTIFIED
}

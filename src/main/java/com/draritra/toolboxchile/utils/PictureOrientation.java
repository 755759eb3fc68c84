package com.draritra.toolboxchile.utils;

/**
 * An enum that presents three possible orientations.
 */
public enum PictureOrientation {
    PORTRAIT,
    LANDSCAPE,
    /**
     * Square pictures get their own value rather than either orientation.
     */
    SQUARE
}

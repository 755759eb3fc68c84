package com.draritra.toolboxchile.objects;

/**
 * Group header of the petitions list: title, left drawable and sort position. Used as a HashMap
 * key by identity, so a header must not be rebuilt while its map is in use.
 */
public class Header {
    private String title;
    private int shape;
    private int position;
    private boolean collapsed = true;

    public Header(String title, int shape, int position) {
        this.title = title;
        this.shape = shape;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public int getShape() {
        return shape;
    }

    public int getPosition() {
        return position;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}

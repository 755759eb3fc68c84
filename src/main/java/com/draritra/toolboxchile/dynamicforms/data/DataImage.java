package com.draritra.toolboxchile.dynamicforms.data;

import android.graphics.Bitmap;

/**
 * An image answer shown in the image list: file path, label, size in MB, the question and answer
 * it belongs to, and a thumbnail that is null until it has been decoded.
 */
public class DataImage {

    private String path;
    private String name;
    private double size;
    private Integer questionId;
    private Integer answerId;
    private Bitmap bitmap;

    /* CONSTRUCTORS */
    public DataImage(String path, String name, double size, Integer questionId, Integer answerId) {
        this.path = path;
        this.name = name;
        this.size = size;
        this.questionId = questionId;
        this.answerId = answerId;
    }

    /* GETTERS AND SETTERS */
    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public double getSize() {
        return size;
    }

    public Integer getQuestionId() {
        return questionId;
    }

    public Integer getAnswerId() {
        return answerId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}

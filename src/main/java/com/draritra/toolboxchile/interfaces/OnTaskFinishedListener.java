package com.draritra.toolboxchile.interfaces;

/**
 * Completion callback with the result code, its result object and a message.
 */
public interface OnTaskFinishedListener {

    public void onFinish(String resultCode, Object resultObj, String resultMessage);

}

package com.draritra.toolboxchile.interfaces;

/**
 * Completion callback with the task name, its result object and a message.
 */
public interface OnTaskFinishedListener {

    public void onFinish(String NameTask, Object resultObj, String resultMessage);

}

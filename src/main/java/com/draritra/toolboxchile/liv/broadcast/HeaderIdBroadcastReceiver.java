/*
 * Broadcast receiver that stores the "HeaderId" string extra of each received intent, so the
 * object holding it can read the latest value through getHeaderId().
 */
package com.draritra.toolboxchile.liv.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeaderIdBroadcastReceiver extends BroadcastReceiver {
    /**
     * Action name exposed as a constant; onReceive itself never checks the intent's action.
     */
    public final static String BROADCAST_ACTION = "liv.headerid";

    private String headerId;

    public String getHeaderId() {
        return headerId;
    }

    public void setHeaderId(String headerId) {
        this.headerId = headerId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract your result.
        try {
            // A missing extra returns null and overwrites any earlier stored value.
            headerId = intent.getStringExtra("HeaderId");
            setHeaderId(headerId);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}

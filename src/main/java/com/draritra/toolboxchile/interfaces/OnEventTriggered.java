/*
 * Callback that reports a CoppergateTestFragment event type together with its textToSpeech string.
 */
package com.draritra.toolboxchile.interfaces;

import com.draritra.toolboxchile.ui.fragments.CoppergateTestFragment;

public interface OnEventTriggered {
    void onNewEvent(CoppergateTestFragment.EventType eventType, String textToSpeech);
}

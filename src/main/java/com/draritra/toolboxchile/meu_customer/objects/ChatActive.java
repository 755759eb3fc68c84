package com.draritra.toolboxchile.meu_customer.objects;

import java.util.List;

/**
 * An open chat as returned by the server, with the messages exchanged so far under "history".
 */
public class ChatActive {
    private List<ChatMessage> history;

    public List<ChatMessage> getHistory() {
        return history;
    }
}

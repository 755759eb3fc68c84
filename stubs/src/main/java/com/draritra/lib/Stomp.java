// Stand-in for the STOMP client library (com.draritra.lib) that the app's build lacks.
package com.draritra.lib;

import com.draritra.lib.client.StompClient;

/**
 * Entry point of the STOMP client. The transport is always Java-WebSocket, so the class the
 * caller names (org.java_websocket.WebSocket.class) is accepted and ignored.
 */
public class Stomp {

    public static StompClient over(Class<?> transport, String url) {
        return new StompClient(url);
    }
}

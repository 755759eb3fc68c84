// Stand-in for the STOMP client library (com.draritra.lib) that the app's build lacks.
package com.draritra.lib;

/**
 * State change of a STOMP session: OPENED once the broker answered CONNECTED, ERROR when the
 * socket or the broker reported a failure, CLOSED when the socket closed.
 */
public class LifecycleEvent {

    public enum Type {
        OPENED, ERROR, CLOSED
    }

    private final Type type;

    public LifecycleEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}

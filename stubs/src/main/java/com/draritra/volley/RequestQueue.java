// Stand-in for com.draritra.volley (not served): thin wrapper handing on to com.android.volley 1.2.1.
package com.draritra.volley;

/**
 * Hands every request on to Volley's own queue.
 */
public class RequestQueue {
    private final com.android.volley.RequestQueue queue;

    public RequestQueue(com.android.volley.RequestQueue queue) {
        this.queue = queue;
    }

    public <T> com.android.volley.Request<T> add(com.android.volley.Request<T> request) {
        return queue.add(request);
    }

    public void stop() {
        queue.stop();
    }
}

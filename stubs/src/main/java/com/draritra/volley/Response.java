// Stand-in for com.draritra.volley (not served): thin wrapper handing on to com.android.volley 1.2.1.
package com.draritra.volley;

/**
 * The app's callback types for a request's answer and its failure.
 */
public class Response {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}

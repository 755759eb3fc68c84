// Stand-in for com.draritra.volley (not served): thin wrapper handing on to com.android.volley 1.2.1.
package com.draritra.volley;

/**
 * A failed request, carrying Volley's own error as its cause.
 */
public class VolleyError extends Exception {

    public VolleyError(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}

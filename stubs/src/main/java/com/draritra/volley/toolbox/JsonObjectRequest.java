// Stand-in for com.draritra.volley (not served): thin wrapper handing on to com.android.volley 1.2.1.
package com.draritra.volley.toolbox;

import com.draritra.volley.Response;
import com.draritra.volley.VolleyError;

import org.json.JSONObject;

/**
 * Volley's JSON request (GET when body is null, else POST) with the app's listener types.
 */
public class JsonObjectRequest extends com.android.volley.toolbox.JsonObjectRequest {

    public JsonObjectRequest(String url, JSONObject body, final Response.Listener<JSONObject> listener,
                             final Response.ErrorListener errorListener) {
        super(url, body, listener::onResponse,
                error -> {
                    if (errorListener != null) errorListener.onErrorResponse(new VolleyError(error));
                });
    }
}

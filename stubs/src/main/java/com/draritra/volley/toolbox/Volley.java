// Stand-in for com.draritra.volley (not served): thin wrapper handing on to com.android.volley 1.2.1.
package com.draritra.volley.toolbox;

import android.content.Context;

import com.draritra.volley.RequestQueue;

public class Volley {

    public static RequestQueue newRequestQueue(Context context) {
        return new RequestQueue(com.android.volley.toolbox.Volley.newRequestQueue(context));
    }
}

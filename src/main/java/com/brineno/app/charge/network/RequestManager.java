/*
 * Holds one process-wide Volley RequestQueue behind a lazily created singleton; getInstance must
 * run before addRequest, which queues onto that shared queue.
 */
package com.brineno.app.charge.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    private static RequestManager instance;

    private static RequestQueue requestQueue;

    public static RequestManager getInstance(Context context) {

        if (instance == null) {
            instance = new RequestManager();
            // Built from the first context passed in; contexts passed in later calls are ignored.
            requestQueue = Volley.newRequestQueue(context);
        }

        return instance;
    }

    public void addRequest(Request request) {
        requestQueue.add(request);
    }
}

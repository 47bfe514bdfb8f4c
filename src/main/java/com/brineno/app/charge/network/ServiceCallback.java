/*
 * Result contract for requests: onError receives a code and message, and onResponse receives the
 * parsed JSON along with the raw text.
 */
package com.brineno.app.charge.network;

import org.json.JSONObject;

public interface ServiceCallback {

    void onError(int errorCode, String response);
    void onResponse(JSONObject response, String stringResponse);
}

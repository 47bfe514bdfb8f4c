/*
 * When Firebase refreshes the messaging registration token, the new token is logged and posted to
 * the web service. The post also carries the user token saved under "set_token" and the
 * WebserviceID resource. The reply and any error are only logged, and there is no retry.
 */
package com.brineno.app.charge;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.ServiceCallback;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.aftabcharge.app.R;

import java.util.HashMap;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.d("LOG", "Refreshed token: " + refreshedToken);

        sendTokenToServer(refreshedToken);
    }

    private void sendTokenToServer(String refreshedToken) {
        // This relies on G.appContext and G.resources, which G.onCreate sets; the Application is
        // created before any service.
        SharedPreferences userInfo = G.appContext.getSharedPreferences("set_token", Context.MODE_PRIVATE);
        HashMap<String, String> requestBody = new HashMap<String, String>();
        // An empty string is sent when no user token has been stored yet.
        requestBody.put("token", userInfo.getString("token", ""));
        requestBody.put("webserviceId", G.resources.getString(R.string.WebserviceID));
        requestBody.put("fcmToken", refreshedToken);
        HashMap<String, String> headers = new HashMap<String, String>();
        // This header is sent with the request along with the form parameters.
        headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
        new HttpRequest("https://webservices.example/webservices/udateFcmToken")
                .setMethod(Request.Method.POST)
                .setPriority((byte) 1)
                .setParams(requestBody)
                .setHeaders(headers)
                .send(new ServiceCallback() {
                    @Override
                    public void onResponse(JSONObject response, String stringResponse) {
                        Log.i("LOG", "fcm token sent: " + stringResponse);
                    }

                    @Override
                    public void onError(int status, String message) {
                        Log.i("LOG", "fcm token error: " + message);
                    }
                });
    }
}

package app.evrivex.pecco.com.pecpayment.manager;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

/**
 * Sends one kind of request to the card gateway and hands each answer to the listeners on the main
 * thread. Without card data it is the manager's session request for the token; with card data it
 * is the payment. The system property "charge.host" replaces the gateway's scheme, host and port.
 */
public abstract class BasePaymentManager<L> {
    static final String GATEWAY_URL = "https://pec-gateway.example/pec/";

    final RequestQueue queue;
    final ArrayList<L> listeners = new ArrayList<>();
    String lastToken, lastCardData;
    int lastOrderId;

    BasePaymentManager(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    abstract String requestKind();

    abstract Object parseData(JSONObject data) throws JSONException;

    abstract void deliver(L listener, PaymentResponseWrapper response, int errorCode, String message);

    public void addListener(L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the request for the token (cardData null) or the payment (cardData set); with resend
     * the other arguments are ignored and the last request goes again. timeout is in milliseconds.
     */
    public void sendRequest(String token, String cardData, int orderId, boolean resend, int timeout) {
        if (!resend) {
            lastToken = token;
            lastCardData = cardData;
            lastOrderId = orderId;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("token", lastToken);
        params.put("orderId", String.valueOf(lastOrderId));
        if (lastCardData != null) {
            params.put("cardData", lastCardData);
        }
        String url = GATEWAY_URL + (lastCardData == null ? requestKind() : "pay");
        String host = System.getProperty("charge.host");
        if (host != null && !host.isEmpty()) {
            url = url.replaceFirst("^[a-z]+://[^/]+", host);
        }
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                try {
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    answer(new PaymentResponseWrapper(data == null ? null : parseData(data), json.optString("enData", null)), json.getInt("status"), json.optString("message"));
                } catch (JSONException e) {
                    answer(new PaymentResponseWrapper(null, null), -1, "پاسخ نامعتبر از درگاه");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answer(new PaymentResponseWrapper(null, null), -1, "ارتباط با درگاه برقرار نشد");
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1f));
        request.setShouldCache(false);
        request.setTag(this);
        queue.add(request);
    }

    void answer(PaymentResponseWrapper response, int errorCode, String message) {
        for (L listener : new ArrayList<>(listeners)) {
            deliver(listener, response, errorCode, message);
        }
    }
}

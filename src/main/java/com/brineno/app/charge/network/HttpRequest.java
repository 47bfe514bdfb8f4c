package com.brineno.app.charge.network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.brineno.app.charge.G;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A request sent through RequestManager. The setters return the request so calls can be chained;
 * the callback runs on the main thread.
 */
public class HttpRequest {

    private String url;
    private int method = Request.Method.GET;
    private byte priority = 1;
    private int timeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;
    private int retryCount = DefaultRetryPolicy.DEFAULT_MAX_RETRIES;
    private Map<String, String> params = new HashMap<>();
    private Map<String, String> headers = new HashMap<>();

    public HttpRequest(String url) {
        this.url = resolveUrl(url);
    }

    /**
     * When the system property charge.host is set (e.g. "http://127.0.0.1:8080"), it replaces the
     * scheme, host and port of the url, keeping path and query. Unset, the url is unchanged.
     */
    static String resolveUrl(String url) {
        String host = System.getProperty("charge.host");
        if (host == null || host.isEmpty()) return url;
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int pathStart = url.indexOf('/', hostStart);
        if (pathStart < 0) pathStart = url.indexOf('?', hostStart);
        return host + (pathStart < 0 ? "" : url.substring(pathStart));
    }

    // A Volley Request.Method value, e.g. 1 for POST.
    public HttpRequest setMethod(int method) {
        this.method = method;
        return this;
    }

    // Index into Volley's Request.Priority: 0 LOW, 1 NORMAL, 2 HIGH, 3 IMMEDIATE.
    public HttpRequest setPriority(byte priority) {
        this.priority = priority;
        return this;
    }

    // In seconds.
    public HttpRequest setTimeout(int timeout) {
        this.timeout = timeout * 1000;
        return this;
    }

    public HttpRequest setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    // Sent as form fields of a POST.
    public HttpRequest setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpRequest setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * onResponse gets the body parsed as a JSON object (null when it is not one) and the raw text.
     * onError gets the HTTP status (0 when there was no answer) and the error body or message.
     */
    public void send(final ServiceCallback callback) {
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                } catch (Exception e) {
                    // Not a JSON object: callers still get the raw text.
                }
                callback.onResponse(json, response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    callback.onError(networkResponse.statusCode, new String(networkResponse.data));
                } else {
                    callback.onError(0, String.valueOf(error));
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.values()[priority];
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(timeout, retryCount, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(G.appContext).addRequest(request);
    }
}

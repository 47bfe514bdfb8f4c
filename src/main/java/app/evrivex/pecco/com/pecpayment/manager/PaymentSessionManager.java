/*
 * Serves the payment screen when its Type is neither "1" nor "2": getInstance keeps one shared
 * manager per Context in a static map, created on first use, and releaseInstance drops it and
 * stops its queue. Without card data the base class posts to the gateway's "rootCheck" path and
 * parses the data as a RootCheckResponse. Every answer reaches each PaymentStateListener through
 * onStateChanged. Of the three managers, only this one can cancel its pending requests.
 */
package app.evrivex.pecco.com.pecpayment.manager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import app.evrivex.pecco.com.pecpayment.manager.listener.PaymentStateListener;
import app.evrivex.pecco.com.pecpayment.model.response.RootCheckResponse;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

/**
 * Checks a token with the gateway before a payment (any other Type), one manager per context.
 */
public class PaymentSessionManager extends BasePaymentManager<PaymentStateListener> {
    static final HashMap<Context, PaymentSessionManager> instances = new HashMap<>();

    PaymentSessionManager(Context context) {
        super(context);
    }

    public static PaymentSessionManager getInstance(Context context) {
        PaymentSessionManager manager = instances.get(context);
        if (manager == null) {
            manager = new PaymentSessionManager(context);
            instances.put(context, manager);
        }
        return manager;
    }

    public static void releaseInstance(Context context) {
        PaymentSessionManager manager = instances.remove(context);
        if (manager != null) {
            manager.queue.stop();
        }
    }

    /**
     * Works because sendRequest tags every request with its manager. Volley delivers nothing for a
     * cancelled request, so no listener hears of it, neither success nor error.
     */
    public void cancelRequest() {
        queue.cancelAll(this);
    }

    @Override
    String requestKind() {
        return "rootCheck";
    }

    @Override
    Object parseData(JSONObject data) throws JSONException {
        return new RootCheckResponse(data);
    }

    @Override
    void deliver(PaymentStateListener listener, PaymentResponseWrapper response, int errorCode, String message) {
        listener.onStateChanged(response, errorCode, message);
    }
}

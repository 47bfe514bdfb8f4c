/*
 * Serves the payment screen when its Type is "2": getInstance keeps one shared manager per Context
 * in a static map, and releaseInstance drops it and stops its request queue. Without card data the
 * base class posts to the gateway's "key" path and parses the answer's data as a
 * PaymentKeyResponse. Each answer, session or payment, reaches every registered
 * PaymentEventListener through onPaymentEvent.
 */
package app.evrivex.pecco.com.pecpayment.manager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import app.evrivex.pecco.com.pecpayment.manager.listener.PaymentEventListener;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentKeyResponse;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

/**
 * Asks the gateway for the payment key of a token (Type "2"), one manager per context.
 */
public class PaymentNotifier extends BasePaymentManager<PaymentEventListener> {
    /**
     * Keyed by the Context object itself, so an entry stays in this static map until
     * releaseInstance is called with that same Context.
     */
    static final HashMap<Context, PaymentNotifier> instances = new HashMap<>();

    PaymentNotifier(Context context) {
        super(context);
    }

    public static PaymentNotifier getInstance(Context context) {
        PaymentNotifier manager = instances.get(context);
        if (manager == null) {
            manager = new PaymentNotifier(context);
            instances.put(context, manager);
        }
        return manager;
    }

    public static void releaseInstance(Context context) {
        PaymentNotifier manager = instances.remove(context);
        if (manager != null) {
            // The removed manager can no longer be reached through getInstance, so the next call
            // builds a fresh one with a new queue.
            manager.queue.stop();
        }
    }

    @Override
    String requestKind() {
        return "key";
    }

    @Override
    Object parseData(JSONObject data) throws JSONException {
        return new PaymentKeyResponse(data);
    }

    @Override
    void deliver(PaymentEventListener listener, PaymentResponseWrapper response, int errorCode, String message) {
        listener.onPaymentEvent(response, errorCode, message);
    }
}

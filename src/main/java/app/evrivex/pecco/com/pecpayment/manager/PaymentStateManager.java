/*
 * Serves the payment screen when its Type is "1": getInstance keeps one shared manager per Context
 * in a static map, and releaseInstance drops it and stops its queue. Without card data the base
 * class posts to the gateway's "init" path and parses the data as a PaymentInitResponse, which
 * adds session and request ids to the root-check fields. Every answer reaches each
 * PaymentStateListener through onStateChanged.
 */
package app.evrivex.pecco.com.pecpayment.manager;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

import app.evrivex.pecco.com.pecpayment.manager.listener.PaymentStateListener;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentInitResponse;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

/**
 * Opens a payment session for a merchant's token (Type "1"), one manager per context.
 */
public class PaymentStateManager extends BasePaymentManager<PaymentStateListener> {
    /**
     * Keyed by the Context object, so each activity gets its own manager, queue and listener list.
     */
    static final HashMap<Context, PaymentStateManager> instances = new HashMap<>();

    PaymentStateManager(Context context) {
        super(context);
    }

    public static PaymentStateManager getInstance(Context context) {
        PaymentStateManager manager = instances.get(context);
        if (manager == null) {
            manager = new PaymentStateManager(context);
            instances.put(context, manager);
        }
        return manager;
    }

    public static void releaseInstance(Context context) {
        PaymentStateManager manager = instances.remove(context);
        if (manager != null) {
            // Stopping the queue halts its dispatch threads; a later getInstance for this Context
            // creates a new manager.
            manager.queue.stop();
        }
    }

    @Override
    String requestKind() {
        return "init";
    }

    @Override
    Object parseData(JSONObject data) throws JSONException {
        return new PaymentInitResponse(data);
    }

    @Override
    void deliver(PaymentStateListener listener, PaymentResponseWrapper response, int errorCode, String message) {
        listener.onStateChanged(response, errorCode, message);
    }
}

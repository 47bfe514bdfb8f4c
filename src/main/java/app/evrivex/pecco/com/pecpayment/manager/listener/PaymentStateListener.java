package app.evrivex.pecco.com.pecpayment.manager.listener;

import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

/**
 * Receives the answers of PaymentSessionManager and PaymentStateManager. errorCode 0 is success.
 */
public interface PaymentStateListener {
    void onStateChanged(PaymentResponseWrapper response, int errorCode, String message);
}

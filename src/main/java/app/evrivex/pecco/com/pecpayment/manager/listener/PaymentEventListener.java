package app.evrivex.pecco.com.pecpayment.manager.listener;

import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

/**
 * Receives the answers of PaymentNotifier. errorCode 0 is success.
 */
public interface PaymentEventListener {
    void onPaymentEvent(PaymentResponseWrapper response, int errorCode, String message);
}

/*
 * Dialog button handler that resends a request through PaymentSessionManager with null, null, -1,
 * true and 2334. It then clears only errorDialogShown, leaving notifierDialogShown as it was.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.DialogInterface;

import app.evrivex.pecco.com.pecpayment.manager.PaymentSessionManager;

class PaymentRetryListener implements DialogInterface.OnClickListener {
    final PaymentInitiator initiator;

    PaymentRetryListener(PaymentInitiator initiator) {
        this.initiator = initiator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PaymentSessionManager.getInstance(PaymentInitiator.instance).sendRequest(null, null, -1, true, 2334);
        PaymentInitiator.errorDialogShown = false;
    }
}

/*
 * Dialog button handler that sends a request through PaymentStateManager with null, null, -1, true
 * and 2334. It then clears only errorDialogShown, as the retry handler does.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.DialogInterface;

import app.evrivex.pecco.com.pecpayment.manager.PaymentStateManager;

class PaymentStopListener implements DialogInterface.OnClickListener {
    final PaymentInitiator initiator;

    PaymentStopListener(PaymentInitiator initiator) {
        this.initiator = initiator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PaymentStateManager.getInstance(PaymentInitiator.instance).sendRequest(null, null, -1, true, 2334);
        PaymentInitiator.errorDialogShown = false;
    }
}

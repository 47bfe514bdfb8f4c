/*
 * Dialog button handler that sends a request through PaymentNotifier with null, null, -1, true and
 * 2334. It then clears both static dialog-shown flags on PaymentInitiator.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.DialogInterface;

import app.evrivex.pecco.com.pecpayment.manager.PaymentNotifier;

class PaymentCloseListener implements DialogInterface.OnClickListener {
    final PaymentInitiator initiator;

    PaymentCloseListener(PaymentInitiator initiator) {
        this.initiator = initiator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PaymentNotifier.getInstance(PaymentInitiator.instance).sendRequest(null, null, -1, true, 2334);
        // Both flags are cleared, unlike the retry and stop handlers, which clear only
        // errorDialogShown.
        PaymentInitiator.errorDialogShown = false;
        PaymentInitiator.notifierDialogShown = false;
    }
}

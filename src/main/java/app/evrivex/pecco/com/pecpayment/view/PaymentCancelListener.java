/*
 * Dialog button handler that cancels the payment and closes the initiator activity. It cancels the
 * session manager's request and removes the initiator as a listener. It then sets result code 2
 * with errorType 201, the order id and state 2, marks the initiator cancelled, and releases the
 * state, notifier and session managers before finishing.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.DialogInterface;
import android.content.Intent;

import app.evrivex.pecco.com.pecpayment.manager.PaymentNotifier;
import app.evrivex.pecco.com.pecpayment.manager.PaymentSessionManager;
import app.evrivex.pecco.com.pecpayment.manager.PaymentStateManager;

class PaymentCancelListener implements DialogInterface.OnClickListener {
    final PaymentInitiator initiator;

    PaymentCancelListener(PaymentInitiator initiator) {
        this.initiator = initiator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PaymentSessionManager.getInstance(PaymentInitiator.instance).cancelRequest();
        // Removed right after cancelling, so nothing more from the session manager reaches this
        // activity.
        PaymentSessionManager.getInstance(PaymentInitiator.instance).removeListener(initiator);
        Intent cancelResultIntent = new Intent();
        cancelResultIntent.putExtra("errorType", 201);
        cancelResultIntent.putExtra("OrderID", PaymentInitiator.orderId);
        cancelResultIntent.putExtra("state", 2);
        // setResult comes before finish so this result is the one returned to the caller.
        initiator.setResult(2, cancelResultIntent);
        initiator.cancelled = true;

        //clear static managers
        PaymentStateManager.releaseInstance(PaymentInitiator.instance);
        PaymentNotifier.releaseInstance(PaymentInitiator.instance);
        PaymentSessionManager.releaseInstance(PaymentInitiator.instance);
        initiator.finish();
    }
}

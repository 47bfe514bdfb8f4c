/*
 * Dialog button handler that ends the flow from a notifier dialog. It removes the initiator from
 * PaymentNotifier and sets result code 4 with errorType 201 and state 4. It clears the three
 * static flags, releases all three managers and finishes. Apart from the manager it unregisters
 * from, its steps match PaymentDenyListener.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.DialogInterface;
import android.content.Intent;

import app.evrivex.pecco.com.pecpayment.manager.PaymentNotifier;
import app.evrivex.pecco.com.pecpayment.manager.PaymentSessionManager;
import app.evrivex.pecco.com.pecpayment.manager.PaymentStateManager;

class PaymentDismissListener implements DialogInterface.OnClickListener {
    final PaymentInitiator initiator;

    PaymentDismissListener(PaymentInitiator initiator) {
        this.initiator = initiator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PaymentNotifier.getInstance(PaymentInitiator.instance).removeListener(initiator);
        Intent cancelResultIntent = new Intent();
        cancelResultIntent.putExtra("errorType", 201);
        cancelResultIntent.putExtra("state", 4);
        initiator.setResult(4, cancelResultIntent);
        PaymentInitiator.notifierDialogShown = false;
        PaymentInitiator.errorDialogShown = false;
        // Cleared so a new flow can start a payment through the response listeners' guard.
        PaymentInitiator.paymentStarted = false;

        //clear static managers
        PaymentStateManager.releaseInstance(PaymentInitiator.instance);
        PaymentNotifier.releaseInstance(PaymentInitiator.instance);
        PaymentSessionManager.releaseInstance(PaymentInitiator.instance);
        initiator.finish();
    }
}

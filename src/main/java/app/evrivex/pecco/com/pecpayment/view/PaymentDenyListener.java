/*
 * Dialog button handler that ends the flow. It removes the initiator from PaymentStateManager and
 * sets result code 4 with errorType 201 and state 4, without an order id. It clears the three
 * static flags, releases the state, notifier and session managers, and finishes the activity.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.DialogInterface;
import android.content.Intent;

import app.evrivex.pecco.com.pecpayment.manager.PaymentNotifier;
import app.evrivex.pecco.com.pecpayment.manager.PaymentSessionManager;
import app.evrivex.pecco.com.pecpayment.manager.PaymentStateManager;

class PaymentDenyListener implements DialogInterface.OnClickListener {
    final PaymentInitiator initiator;

    PaymentDenyListener(PaymentInitiator initiator) {
        this.initiator = initiator;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PaymentStateManager.getInstance(PaymentInitiator.instance).removeListener(initiator);
        Intent cancelResultIntent = new Intent();
        cancelResultIntent.putExtra("errorType", 201);
        cancelResultIntent.putExtra("state", 4);
        initiator.setResult(4, cancelResultIntent);
        PaymentInitiator.errorDialogShown = false;
        PaymentInitiator.notifierDialogShown = false;
        // Resetting paymentStarted lets a later flow pass the guard in the confirm and response
        // listeners again.
        PaymentInitiator.paymentStarted = false;

        //clear static managers
        PaymentStateManager.releaseInstance(PaymentInitiator.instance);
        PaymentNotifier.releaseInstance(PaymentInitiator.instance);
        // The managers are released before finish, while PaymentInitiator.instance still refers to
        // this activity.
        PaymentSessionManager.releaseInstance(PaymentInitiator.instance);
        initiator.finish();
    }
}

/*
 * Dialog button handler for a payment init response. If errorCode is non-zero it toasts the given
 * message. Otherwise it parses the response's public key and, only when no payment has started,
 * starts one with the response's fields. It first saves the response's session and request ids on
 * the initiator. It then removes the initiator from PaymentStateManager and stores rooted=yes in
 * preferences.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.HashMap;

import app.evrivex.pecco.com.pecpayment.manager.PaymentStateManager;
import app.evrivex.pecco.com.pecpayment.manager.crypto.RsaKeyParser;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentInitResponse;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

class PaymentGeneralResponseListener implements DialogInterface.OnClickListener {
    final int errorCode;
    final String message;
    final PaymentInitiator initiator;
    final PaymentResponseWrapper response;

    PaymentGeneralResponseListener(PaymentInitiator initiator, PaymentResponseWrapper response, int errorCode, String message) {
        this.initiator = initiator;
        this.response = response;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast runs before the errorCode check, so the data must be a PaymentInitResponse or
        // null even when only the toast is shown.
        PaymentInitResponse tempResp = (PaymentInitResponse) response.getData();
        if (errorCode != 0) {
            Toast.makeText(PaymentInitiator.instance, message, Toast.LENGTH_SHORT).show();
        } else {
            // The key is parsed even if a payment already started; only the Exponent and Modulus
            // entries are used, and a missing one becomes null.
            HashMap<String, String> keyParts = RsaKeyParser.parseKey(tempResp.getPublicKey());
            // The static paymentStarted flag makes only the first successful click start a
            // payment. Later clicks leave the ids saved here unchanged until deny or dismiss
            // resets the flag.
            if (!PaymentInitiator.paymentStarted) {
                PaymentInitiator.paymentStarted = true;
                // The init ids are stored before startPayment is called.
                initiator.initSessionId = tempResp.getSessionId();
                initiator.initRequestId = tempResp.getRequestId();
                initiator.startPayment(tempResp.getTitle(), tempResp.getAmount(), tempResp.getLogoUrl(), keyParts.get("Exponent"), keyParts.get("Modulus"), tempResp.getToken(), tempResp.getTerminalId(), tempResp.getMerchantId());
                PaymentStateManager.getInstance(PaymentInitiator.instance).removeListener(PaymentInitiator.instance);
                SharedPreferences.Editor editor = initiator.getSharedPreferences(initiator.prefsName, Context.MODE_PRIVATE).edit();
                editor.putString("rooted", "yes");
                // apply queues the write, so the click handler doesn't wait on disk.
                editor.apply();
            }
        }
    }
}

/*
 * Dialog button handler for a root check response. If errorCode is non-zero it shows a fixed
 * toast. Otherwise it parses the response's public key and, only when no payment has started,
 * starts the payment with the response's fields. It then removes the initiator from the session
 * manager and stores rooted=yes in the initiator's preferences.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.HashMap;

import app.evrivex.pecco.com.pecpayment.manager.PaymentSessionManager;
import app.evrivex.pecco.com.pecpayment.manager.crypto.RsaKeyParser;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;
import app.evrivex.pecco.com.pecpayment.model.response.RootCheckResponse;

class PaymentConfirmListener implements DialogInterface.OnClickListener {
    final int errorCode;
    final PaymentInitiator initiator;
    final PaymentResponseWrapper response;

    PaymentConfirmListener(PaymentInitiator initiator, PaymentResponseWrapper response, int errorCode) {
        this.initiator = initiator;
        this.response = response;
        this.errorCode = errorCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cast runs before errorCode is checked, so the data must be a RootCheckResponse or
        // null even on the error path.
        RootCheckResponse tempResp = (RootCheckResponse) response.getData();
        if (errorCode != 0) {
            // Shows a fixed message, not one from the response.
            Toast.makeText(PaymentInitiator.instance, "خطایی رخ داده", Toast.LENGTH_SHORT).show();
        } else {
            // parseKey's map is read by the keys Exponent and Modulus; a missing key passes null
            // to startPayment.
            HashMap<String, String> keyParts = RsaKeyParser.parseKey(tempResp.getPublicKey());
            // paymentStarted is static and shared with the general and key response listeners, so
            // a repeat click or a second dialog can't start a second payment; the deny and dismiss
            // handlers reset it to false.
            if (!PaymentInitiator.paymentStarted) {
                // Set before startPayment, so a reentrant click during the start still sees true.
                PaymentInitiator.paymentStarted = true;
                initiator.startPayment(tempResp.getTitle(), tempResp.getAmount(), tempResp.getLogoUrl(), keyParts.get("Exponent"), keyParts.get("Modulus"), tempResp.getToken(), tempResp.getTerminalId(), tempResp.getMerchantId());
                PaymentSessionManager.getInstance(PaymentInitiator.instance).removeListener(PaymentInitiator.instance);
                SharedPreferences.Editor editor = initiator.getSharedPreferences(initiator.prefsName, Context.MODE_PRIVATE).edit();
                editor.putString("rooted", "yes");
                // apply writes the preference in the background, without blocking the click.
                editor.apply();
            }
        }
    }
}

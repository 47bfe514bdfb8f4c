/*
 * Dialog button handler for a payment key response. If errorCode is non-zero it toasts the given
 * message. Otherwise it parses the public key and, only when no payment has started, saves the
 * response's session and request ids as the key ids and starts the payment. It then removes the
 * initiator from PaymentNotifier and stores rooted=yes in preferences. The steps match
 * PaymentGeneralResponseListener, with a different response type, id fields and manager.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.HashMap;

import app.evrivex.pecco.com.pecpayment.manager.PaymentNotifier;
import app.evrivex.pecco.com.pecpayment.manager.crypto.RsaKeyParser;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentKeyResponse;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

class PaymentKeyResponseListener implements DialogInterface.OnClickListener {
    final int errorCode;
    final String message;
    final PaymentInitiator initiator;
    final PaymentResponseWrapper response;

    PaymentKeyResponseListener(PaymentInitiator initiator, PaymentResponseWrapper response, int errorCode, String message) {
        this.initiator = initiator;
        this.response = response;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cast before the errorCode check, so the data must be a PaymentKeyResponse or null on
        // both paths.
        PaymentKeyResponse tempDataResp = (PaymentKeyResponse) response.getData();
        if (errorCode != 0) {
            Toast.makeText(PaymentInitiator.instance, message, Toast.LENGTH_SHORT).show();
        } else {
            // Exponent and Modulus are looked up by name in the parsed map; an absent entry gives
            // null.
            HashMap<String, String> keyParts = RsaKeyParser.parseKey(tempDataResp.getPublicKey());
            // Shares the static guard with the other response listeners, so one flow starts at
            // most one payment until deny or dismiss clears it.
            if (!PaymentInitiator.paymentStarted) {
                PaymentInitiator.paymentStarted = true;
                initiator.keySessionId = tempDataResp.getSessionId();
                initiator.keyRequestId = tempDataResp.getRequestId();
                initiator.startPayment(tempDataResp.getTitle(), tempDataResp.getAmount(), tempDataResp.getLogoUrl(), keyParts.get("Exponent"), keyParts.get("Modulus"), tempDataResp.getToken(), tempDataResp.getTerminalId(), tempDataResp.getMerchantId());
                PaymentNotifier.getInstance(PaymentInitiator.instance).removeListener(PaymentInitiator.instance);
                SharedPreferences.Editor editor = initiator.getSharedPreferences(initiator.prefsName, Context.MODE_PRIVATE).edit();
                editor.putString("rooted", "yes");
                // apply writes the flag in the background.
                editor.apply();
            }
        }
    }
}

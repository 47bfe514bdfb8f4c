/*
 * Runs one card payment as an activity. onCreate shows a spinner and sends the intent's token as a
 * session request. The answer arrives in onStateChanged or onPaymentEvent, which show a confirm or
 * retry dialog whose button listeners carry the flow on. startPayment replaces the screen with the
 * merchant's details and the card form, and pay encrypts the fields with the gateway's RSA key and
 * sends them through the same manager. While paymentStarted is true, answers go to showResult,
 * which animates a mark, sets the result and releases all three managers before finishing.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import app.evrivex.pecco.com.pecpayment.manager.PaymentNotifier;
import app.evrivex.pecco.com.pecpayment.manager.PaymentSessionManager;
import app.evrivex.pecco.com.pecpayment.manager.PaymentStateManager;
import app.evrivex.pecco.com.pecpayment.manager.listener.PaymentEventListener;
import app.evrivex.pecco.com.pecpayment.manager.listener.PaymentStateListener;
import app.evrivex.pecco.com.pecpayment.model.response.PaymentResponseWrapper;

/**
 * The card payment screen. Started for a result with the extras Type, Token and OrderID, it asks
 * the gateway about the token through the manager of its Type ("1" PaymentStateManager, "2"
 * PaymentNotifier, any other PaymentSessionManager), asks the user to confirm, takes the card on
 * its own keypad and pays through the same manager. Results: 1 paid and 3 not paid (extras enData,
 * message, status), 2 and 4 cancelled (errorType).
 */
public class PaymentInitiator extends Activity implements PaymentStateListener, PaymentEventListener {
    /**
     * In milliseconds. The base manager gives it to Volley with zero retries, so one attempt fails
     * after this long.
     */
    static final int TIMEOUT = 30000;

    /**
     * Public and static, so they outlive this activity object and can be read outside it; onCreate
     * points instance at the newest screen.
     */
    public static PaymentInitiator instance;
    public static int orderId;
    /**
     * Each flag allows one error dialog of its kind: the first failed answer sets it, and later
     * failures are dropped without a dialog while it stays true.
     */
    public static boolean errorDialogShown;
    public static boolean notifierDialogShown;
    /**
     * When true, the next answer of either kind is treated as the payment's result rather than a
     * session answer.
     */
    public static boolean paymentStarted;

    /**
     * While true, onStateChanged drops every answer.
     */
    boolean cancelled;
    String prefsName = "pec_payment";
    /**
     * pay reads the init pair for Type "1" and the key pair for Type "2".
     */
    String initSessionId, initRequestId, keySessionId, keyRequestId;
    /**
     * startPayment sets exponent, modulus and token: the Base64 parts of the gateway's RSA key and
     * the token the payment is sent for.
     */
    String type, token, exponent, modulus;
    KeyboardView keyboardView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // A new payment starts with no dialog shown and no card form, whatever the last one left.
        errorDialogShown = notifierDialogShown = paymentStarted = false;
        type = getIntent().getStringExtra("Type");
        // A missing OrderID extra reads as 0.
        orderId = getIntent().getIntExtra("OrderID", 0);
        FrameLayout waiting = new FrameLayout(this);
        waiting.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(waiting);
        // A null cardData makes this the session request rather than the payment.
        send(getIntent().getStringExtra("Token"), null);
    }

    /**
     * Sends the session request (cardData null) or the payment through the manager of the Type.
     */
    void send(String token, String cardData) {
        // Registering before sending ensures the answer, which Volley delivers on the main thread,
        // finds this activity. addListener skips a listener already present, so the second send
        // for the payment does not double the callbacks.
        if ("1".equals(type)) {
            PaymentStateManager.getInstance(this).addListener(this);
            // resend is false, so the manager records this token, card data and order id as its
            // last request.
            PaymentStateManager.getInstance(this).sendRequest(token, cardData, orderId, false, TIMEOUT);
        } else if ("2".equals(type)) {
            PaymentNotifier.getInstance(this).addListener(this);
            PaymentNotifier.getInstance(this).sendRequest(token, cardData, orderId, false, TIMEOUT);
        } else {
            PaymentSessionManager.getInstance(this).addListener(this);
            PaymentSessionManager.getInstance(this).sendRequest(token, cardData, orderId, false, TIMEOUT);
        }
    }

    @Override
    public void onStateChanged(PaymentResponseWrapper response, int errorCode, String message) {
        if (cancelled) {
            return;
        }
        // Only Type "1" and the Types of PaymentSessionManager reach this method, so init false
        // means the session manager's path with its own dialog listeners.
        boolean init = "1".equals(type);
        if (paymentStarted) {
            showResult(response, errorCode, message);
        } else if (errorCode == 0) {
            // On success the user confirms with the gateway's message, and the positive listener
            // receives the parsed response with the code and message.
            showDialog("پرداخت", message, "ادامه", init ? new PaymentGeneralResponseListener(this, response, errorCode, message) : new PaymentConfirmListener(this, response, errorCode), init ? new PaymentDenyListener(this) : new PaymentCancelListener(this));
        } else if (!errorDialogShown) {
            errorDialogShown = true;
            // The positive button leads to the Type's retry or stop listener, and the negative to
            // its deny or cancel one.
            showDialog("خطا", message, "تلاش مجدد", init ? new PaymentStopListener(this) : new PaymentRetryListener(this), init ? new PaymentDenyListener(this) : new PaymentCancelListener(this));
        }
    }

    @Override
    public void onPaymentEvent(PaymentResponseWrapper response, int errorCode, String message) {
        // Handles Type "2" the same way, with its own listeners and notifierDialogShown as the
        // once-only flag.
        if (paymentStarted) {
            showResult(response, errorCode, message);
        } else if (errorCode == 0) {
            showDialog("پرداخت", message, "ادامه", new PaymentKeyResponseListener(this, response, errorCode, message), new PaymentDismissListener(this));
        } else if (!notifierDialogShown) {
            notifierDialogShown = true;
            showDialog("خطا", message, "تلاش مجدد", new PaymentCloseListener(this), new PaymentDismissListener(this));
        }
    }

    void showDialog(String title, String message, String positive, DialogInterface.OnClickListener onPositive, DialogInterface.OnClickListener onNegative) {
        // Not cancelable, so neither the back key nor an outside tap closes it; only one of its
        // two buttons does.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, onPositive).setNegativeButton("انصراف", onNegative).show();
    }

    /**
     * Shows the card form for the merchant; the card data is encrypted with the gateway's key
     * (modulus and exponent in Base64) and paid for the token.
     */
    public void startPayment(String title, String amount, String logoUrl, String exponent, String modulus, String token, String terminalId, String merchantId) {
        this.exponent = exponent;
        this.modulus = modulus;
        this.token = token;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(32, 32, 32, 32);
        ImageView logo = new ImageView(this);
        form.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160));
        // The logo loads in the background while the rest of the form is built.
        new ImageLoadTask(logo).execute(logoUrl);
        // Three centred lines: the title, the amount in rials, and the merchant and terminal ids.
        for (String line : new String[]{title, "مبلغ: " + amount + " ریال", "پذیرنده: " + merchantId + "   پایانه: " + terminalId}) {
            TextView text = new TextView(this);
            text.setText(line);
            text.setGravity(Gravity.CENTER);
            form.addView(text);
        }
        keyboardView = new KeyboardView(this);
        form.addView(keyboardView);
        Button pay = new Button(this);
        pay.setText("پرداخت");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before pay runs, so a second tap cannot send the card again.
                v.setEnabled(false);
                pay();
            }
        });
        form.addView(pay);
        // The constructor stores the new view in PaymentScrollView.scrollView, which is then shown
        // here and read by the keyboard's scroll task.
        new PaymentScrollView(this).addView(form);
        setContentView(PaymentScrollView.scrollView);
        keyboardView.firstField.requestFocus();
    }

    /**
     * Encrypts the card fields with the session's ids (RSA, PKCS#1) and sends them as the payment.
     */
    void pay() {
        // The four fields and the session ids are joined by "|". For Type "1" the string ends in
        // "|sessionId|requestId". Any Type but "1" or "2" appends "|" + "|", so
        // "1111|22|333|0312||" carries two empty id slots.
        String card = keyboardView.firstField.getText() + "|" + keyboardView.secondField.getText() + "|" + keyboardView.thirdField.getText() + "|" + keyboardView.fourthField.getText()
                + "|" + ("1".equals(type) ? initSessionId + "|" + initRequestId : "2".equals(type) ? keySessionId + "|" + keyRequestId : "|");
        try {
            // The signum 1 reads the decoded bytes as a positive big-endian number, so a leading
            // byte with its top bit set is not taken as a minus sign.
            RSAPublicKeySpec key = new RSAPublicKeySpec(new BigInteger(1, Base64.decode(modulus, Base64.DEFAULT)), new BigInteger(1, Base64.decode(exponent, Base64.DEFAULT)));
            // PKCS#1 padding needs at least 11 bytes of the key size, so a card string longer than
            // the modulus in bytes minus 11 makes doFinal throw.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(key));
            // NO_WRAP keeps the ciphertext on one line in the form parameter.
            send(token, Base64.encodeToString(cipher.doFinal(card.getBytes("UTF-8")), Base64.NO_WRAP));
        } catch (Exception e) {
            // Any failure here, such as an unparsable key or an over-long card string, goes
            // straight to the result screen with status -1, and so returns result code 3.
            showResult(new PaymentResponseWrapper(null, null), -1, "رمزنگاری اطلاعات کارت ممکن نشد");
        }
    }

    /**
     * Animates the answer of the payment, then returns it: 1 when paid (status 0), else 3.
     */
    void showResult(PaymentResponseWrapper response, int status, String message) {
        final Intent result = new Intent();
        // enData is null for network, parse and encryption failures.
        result.putExtra("enData", response.getEnData());
        result.putExtra("message", message);
        result.putExtra("status", status);
        // Only status 0 counts as paid; a gateway error code and the local -1 both give 3.
        final int resultCode = status == 0 ? 1 : 3;
        Runnable done = new Runnable() {
            @Override
            public void run() {
                // Runs only when the mark's animation is whole. Releasing the managers stops their
                // queues, so the next screen gets fresh ones.
                setResult(resultCode, result);
                PaymentStateManager.releaseInstance(PaymentInitiator.this);
                PaymentNotifier.releaseInstance(PaymentInitiator.this);
                PaymentSessionManager.releaseInstance(PaymentInitiator.this);
                finish();
            }
        };
        LinearLayout answer = new LinearLayout(this);
        answer.setOrientation(LinearLayout.VERTICAL);
        answer.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText(message);
        text.setGravity(Gravity.CENTER);
        if (status == 0) {
            CheckMarkView mark = new CheckMarkView(this, done);
            // A fixed 240 by 240 box; the mark draws in the smaller of its width and height.
            answer.addView(mark, new LinearLayout.LayoutParams(240, 240));
            // Posting delays the first frame until the view has been laid out and has a size.
            mark.post(new CheckMarkTicker(mark));
        } else {
            ErrorMarkView mark = new ErrorMarkView(this, done);
            answer.addView(mark, new LinearLayout.LayoutParams(240, 240));
            mark.post(new ErrorMarkStarter(mark));
        }
        answer.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(answer);
    }
}

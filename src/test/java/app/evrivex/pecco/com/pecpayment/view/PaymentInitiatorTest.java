/*
 * Drives the card payment end to end under Robolectric. A top-up order is placed against
 * ChargeServer, ResultsActivity opens with its token and order hash, and the PaymentInitiator it
 * starts is confirmed and filled through its keypad. Each test checks the result code and extras
 * PaymentInitiator sets, then passes them to ResultsActivity by hand through receiveResult. The
 * helpers share the main looper: waitFor keeps idling it so network answers and dialogs arrive,
 * and latestAlert reads whichever dialog was shown last.
 */
package app.evrivex.pecco.com.pecpayment.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.charge.network.PaymentHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ir.aftabcharge.app.R;
import stub.ChargeServer;
import stub.Order;

/** The "Mobile" payment: ResultsActivity -> PaymentInitiator (card gateway stand-in) -> verify. */
@RunWith(RobolectricTestRunner.class)
public class PaymentInitiatorTest {
    /**
     * Typed digit by digit into the first field and read back unchanged, so the field must keep
     * all 16 digits.
     */
    static final String VALID_CARD = "6037991234567893";

    /**
     * Started once per class; the tests call ChargeServer.start() again to mark orders paid and to
     * read them back.
     */
    @BeforeClass
    public static void server() {
        ChargeServer.start();
    }

    @Before
    public void storageAndTouch() {
        TestSupport.storage();
        // The user taps the fields, so the window is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void paidOrderAfterBackingOutOfACardFormReturnsResultOneAndShowsTheReceipt() throws Exception {
        // The first order is only confirmed to bring up its card form, then left with back before
        // anything is typed.
        Order left = newTopUpOrder();
        PaymentInitiator backedOut = startInitiator(openResults(left.token, left.orderHash));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(backedOut.keyboardView);
        backedOut.onBackPressed();

        Order order = newTopUpOrder();
        // Marked paid before ResultsActivity opens, so this payment takes the paid path.
        ChargeServer.start().markPaid(order.orderHash);
        ResultsActivity results = openResults(order.token, order.orderHash);
        PaymentInitiator pec = pay(results, "12345", "123", "1012");
        final ShadowActivity shadow = shadowOf(pec);
        // Result 1 with status 0 is the paid outcome; the unpaid test expects 3 with status 51.
        assertEquals(1, shadow.getResultCode());
        assertEquals(0, shadow.getResultIntent().getIntExtra("status", -1));
        assertNotNull(shadow.getResultIntent().getStringExtra("enData"));

        // Hands PaymentInitiator's result to ResultsActivity as onActivityResult would.
        shadowOf(results).receiveResult(new Intent(results, PaymentInitiator.class), shadow.getResultCode(), shadow.getResultIntent());
        // The dialog showing now is kept so the receipt can be told apart from it: only a
        // different dialog that is showing ends the wait.
        final Dialog wait = ShadowDialog.getLatestDialog();
        Dialog receipt = waitFor(new Callable<Dialog>() {
            public Dialog call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest != wait && latest != null && latest.isShowing() ? latest : null;
            }
        });
        // The receipt's reference number must equal the refId ChargeServer holds for the order.
        assertEquals(ChargeServer.start().order(order.orderHash).refId, ((TextView) receipt.findViewById(R.id.TextrefId)).getText().toString());
    }

    @Test
    public void unpaidOrderReturnsResultThree() throws Exception {
        // Never marked paid, so the payment should come back with result 3.
        Order order = newTopUpOrder();
        ResultsActivity results = openResults(order.token, order.orderHash);
        PaymentInitiator pec = pay(results, "12345", "123", "1012");
        assertEquals(3, shadowOf(pec).getResultCode());
        assertEquals(51, shadowOf(pec).getResultIntent().getIntExtra("status", -1));
        shadowOf(results).receiveResult(new Intent(results, PaymentInitiator.class), 3, shadowOf(pec).getResultIntent());
        // Result 3 makes ResultsActivity finish.
        assertTrue(results.isFinishing());
    }

    @Test
    public void cancelOnTheErrorDialogOfAnUnknownTokenReturnsResultFour() throws Exception {
        // An order ChargeServer does not know, so the first alert is an error dialog rather than
        // the confirmation.
        ResultsActivity results = openResults("000000000000", "unknown");
        final PaymentInitiator pec = startInitiator(results);
        final AlertDialog error = latestAlert();
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel finishes the initiator with result 4 and errorType 201.
        assertTrue(pec.isFinishing());
        assertEquals(4, shadowOf(pec).getResultCode());
        assertEquals(201, shadowOf(pec).getResultIntent().getIntExtra("errorType", 0));
        shadowOf(results).receiveResult(new Intent(results, PaymentInitiator.class), 4, shadowOf(pec).getResultIntent());
        idle();
        // nothing was sent after the cancel: no verify's wait dialog, no second error dialog
        assertTrue(results.isFinishing());
        // The same dialog is still the latest, so nothing new was shown after the cancel, and both
        // static flags must read false.
        assertSame(error, ShadowDialog.getLatestDialog());
        assertTrue(!PaymentInitiator.errorDialogShown && !PaymentInitiator.paymentStarted);
    }

    /** A top-up order placed through the app's "Mobile" purchase, as the stand-in keeps it. */
    static Order newTopUpOrder() throws Exception {
        // A bare Activity becomes G.currentActivity so the purchase has a host to start its next
        // screen from.
        final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        G.currentActivity = host;
        new PaymentHelper.WebPurchase().topUp("MTN", "10000", "09121234567", "09121234567", "a@b.c");
        // Polls until the purchase, after its network round trip, starts an activity for result;
        // that intent's OrderHash picks the order out of ChargeServer.
        Intent open = waitFor(new Callable<Intent>() {
            public Intent call() {
                ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
                return next == null ? null : next.intent;
            }
        });
        return ChargeServer.start().order(open.getStringExtra("OrderHash"));
    }

    static ResultsActivity openResults(String token, String orderHash) {
        Intent intent = new Intent(G.appContext, ResultsActivity.class);
        intent.putExtra("Token", token);
        intent.putExtra("OrderHash", orderHash);
        return Robolectric.buildActivity(ResultsActivity.class, intent).setup().get();
    }

    static PaymentInitiator startInitiator(ResultsActivity results) throws Exception {
        // Takes the activity ResultsActivity started for result; the test expects its Type extra
        // to be "1".
        Intent intent = shadowOf(results).getNextStartedActivityForResult().intent;
        assertEquals("1", intent.getStringExtra("Type"));
        PaymentInitiator pec = Robolectric.buildActivity(PaymentInitiator.class, intent).setup().get();
        // setup alone does not show the first dialog; the looper runs until an alert, either the
        // confirmation or an error, is showing.
        waitFor(new Callable<AlertDialog>() {
            public AlertDialog call() {
                return latestAlert();
            }
        });
        return pec;
    }

    /** Confirms, fills the card form through the keypad, pays and waits for the result animation. */
    static PaymentInitiator pay(ResultsActivity results, String pin2, String cvv2, String expiry) throws Exception {
        final PaymentInitiator pec = startInitiator(results);
        // The positive button confirms and brings up the card form with its keypad.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        KeyboardView keyboard = pec.keyboardView;
        // The card number field starts as the active one.
        assertEquals(1, keyboard.activeField);
        type(keyboard, VALID_CARD);
        // Focus moves one field at a time so the keypad's digits land in the requested field.
        keyboard.secondField.requestFocus();
        type(keyboard, pin2);
        keyboard.thirdField.requestFocus();
        type(keyboard, cvv2);
        keyboard.fourthField.requestFocus();
        type(keyboard, expiry);
        assertEquals(VALID_CARD, keyboard.firstField.getText().toString());
        assertEquals(expiry, keyboard.fourthField.getText().toString());
        // The pay button is found by its label text.
        findButton(pec.getWindow().getDecorView(), "پرداخت").performClick();
        // Waits until the initiator finishes, which follows the result animation.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pec.isFinishing() ? true : null;
            }
        });
        return pec;
    }

    static void type(KeyboardView keyboard, String digits) {
        // Idling first lets a pending focus change settle, so the clicks reach the newly focused
        // field.
        idle();
        for (char digit : digits.toCharArray()) {
            findButton(keyboard.keyboardPanel, String.valueOf(digit)).performClick();
        }
    }

    /**
     * A depth-first search that returns the first Button whose text matches exactly, or null; a
     * keypad key is found by its single digit.
     */
    static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the last dialog is an AlertDialog that is still showing, so waitFor keeps
        // polling while a dismissed or other dialog is last.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within the next 50 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (network answers and animation frames) until check gives non-null. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        // Up to 200 rounds, each idling 50 ms of looper time and sleeping 25 ms of real time,
        // about 5 seconds in all, so ChargeServer's thread gets time to answer.
        for (int i = 0; i < 200; i++) {
            idle();
            T value = check.call();
            if (value != null) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}

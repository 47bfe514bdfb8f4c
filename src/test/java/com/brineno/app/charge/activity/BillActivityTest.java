/*
 * Drives BillActivity in its bill and car-fine modes, which launch selects through the
 * activity_name extra. The first test types bill and payment ids and reads the colours, amount and
 * type image that the check digits lead to. The second runs the cellphone-bill inquiry, opens the
 * BillActivity it starts, pays through the gateway and waits for the bill row and receipt. The
 * third goes through the captcha-guarded fine inquiry and opens the fine it picks. Network answers
 * come from the ChargeServer stub and arrive on the main looper, so every wait goes through
 * TestSupport.waitFor.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;
import com.brineno.app.charge.model.BillItem;
import com.brineno.app.charge.network.CellphoneBillInquiry;
import com.brineno.app.charge.network.PaymentHelper;

import java.text.NumberFormat;
import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.aftabcharge.app.R;
import stub.ChargeServer;

/** Bills: check digits, the cellphone-bill inquiry paid through the gateway, the car-fine inquiry. */
@RunWith(RobolectricTestRunner.class)
public class BillActivityTest {
    @BeforeClass
    public static void server() {
        // Later, the fine test takes the running stub from start() to read the captcha code it
        // generated.
        ChargeServer.start();
    }

    @Before
    public void user() {
        // Every test runs as a saved MCI user. appTitle and lastError are static fields, so they
        // are emptied to keep values from an earlier test out of this one.
        TestSupport.user("09121234567", "user@example.com", "MCI");
        G.appTitle = "";
        G.lastError = "";
    }

    @Test
    public void realIdsShowTypeAndAmountAndWrongCheckDigitIsRefused() {
        BillActivity bill = launch(R.string.pay_bill);
        EditText billId = bill.findViewById(R.id.editBillID);
        // Twelve digits with a matching check digit; together with the payment id below, the
        // screen turns green and shows the information panel, the amount and the type image.
        billId.setText("773048102122");
        ((EditText) bill.findViewById(R.id.editPaymentID)).setText("12540574");

        assertEquals(R.drawable.edit_text_green, shadowOf(billId.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, bill.findViewById(R.id.layoutInformation).getVisibility());
        // The expected text uses the default locale's number format, so the grouping separators
        // match the locale the run uses.
        assertEquals(NumberFormat.getNumberInstance().format(12500), ((TextView) bill.findViewById(R.id.billAmount)).getText().toString());
        assertEquals(R.drawable.bill2, shadowOf(bill.findViewById(R.id.imageBillType).getBackground()).getCreatedFromResId());

        // Only the last digit changes, from 2 to 3, which breaks the check digit; the field turns
        // red at once, before any submit.
        billId.setText("773048102123");
        assertEquals(R.drawable.edit_text_red, shadowOf(billId.getBackground()).getCreatedFromResId());
        // Submitting with the bad id is refused with a toast and does not go on to payment.
        bill.findViewById(R.id.ButtonSubmit).performClick();
        assertEquals(bill.getString(R.string.invalid_bill_number), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cellphoneBillInquiryFillsBillPaidThroughGatewayIntoBillRow() throws Exception {
        // This test writes a bill row, so unlike the first test it needs storage and the database
        // opened.
        TestSupport.storage();
        // Clears the phone number that CellphoneBillInquiry holds statically, before the inquiry
        // dialog opens.
        CellphoneBillInquiry.setPhoneNumber(null);
        BillActivity bill = launch(R.string.pay_bill);
        bill.findViewById(R.id.btnInquiry).performClick();
        Dialog inquiry = ShadowDialog.getLatestDialog();
        ((RadioButton) inquiry.findViewById(R.id.radioEndPeriod)).setChecked(true);
        inquiry.findViewById(R.id.btnInquiry).performClick();
        // The inquiry answer arrives through the network queue; when it comes, the app starts a
        // new BillActivity filled with the bill, and that start is what this waits for.
        TestSupport.waitFor(() -> shadowOf(bill).peekNextStartedActivity() != null);

        // The filled activity is built after this assignment, so it sees this gateway list from
        // creation on.
        G.paymentGateways = "[\"Zarinpal\",\"Mobile\"]";
        BillActivity filled = Robolectric.buildActivity(BillActivity.class, shadowOf(bill).getNextStartedActivity()).setup().get();
        String billId = ((EditText) filled.findViewById(R.id.editBillID)).getText().toString();
        assertEquals(View.VISIBLE, filled.findViewById(R.id.layoutInformation).getVisibility());

        filled.findViewById(R.id.ButtonSubmit).performClick();
        ShadowActivity.IntentForResult gateway = TestSupport.startedForResult(filled);
        // 201 is the request code of the bill gateway start; gift cards and packages use 200.
        assertEquals(201, gateway.requestCode);
        // The stub records the order as paid before RESULT_OK is delivered, so the verification
        // that follows finds it paid.
        ChargeServer.start().markPaid(PaymentHelper.orderHash);
        shadowOf(filled).receiveResult(gateway.intent, Activity.RESULT_OK, null);
        // The row is written only after the verification answer arrives, so this polls for it; the
        // next line then checks that exactly one row exists.
        TestSupport.waitFor(() -> billRows(billId) > 0);

        assertEquals(1, billRows(billId));
        assertEquals(billId, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextBillID)).getText().toString());

        // a verification that fails closes its wait dialog
        TestSupport.unreachable(() -> shadowOf(filled).receiveResult(gateway.intent, Activity.RESULT_OK, null));
        // The refused request fails asynchronously, so the dialog's state is polled instead of
        // read at once.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void carFineInquiryRefusesWrongCaptchaListsFinesAndFillsPickedFine() throws Exception {
        ChargeServer server = ChargeServer.start();
        // Cleared so that the fines list, which later lives in G.progressDialog, can be detected
        // by this field becoming non-null.
        G.progressDialog = null;
        BillActivity bill = launch(R.string.pay_car_fine);
        // Emptied before the inquiry opens, so the non-empty txtLastUpdate checked below cannot be
        // a leftover.
        G.lastUpdate = "";
        bill.findViewById(R.id.btnInquiry).performClick();
        Dialog inquiry = ShadowDialog.getLatestDialog();
        ImageView captcha = inquiry.findViewById(R.id.imgCaptcha);
        // idleFor moves the looper clock forward by a second and runs posts delayed up to then,
        // before the polling starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Both the image and the stub's code must exist, because the code is typed in later.
        TestSupport.waitFor(() -> captcha.getDrawable() != null && server.captchaCode() != null);
        assertTrue(((TextView) inquiry.findViewById(R.id.txtLastUpdate)).getText().length() > 0);
        // both answers are in, so neither of the two wait dialogs is left open
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertTrue(shown == inquiry || !shown.isShowing());

        ((EditText) inquiry.findViewById(R.id.edtBarcode)).setText("1234567890");
        ((EditText) inquiry.findViewById(R.id.edtCaptcha)).setText("0");
        // Reset so that the wait below sees only the toast caused by this wrong captcha.
        ShadowToast.reset();
        inquiry.findViewById(R.id.btnInquiry).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // A refused captcha opens no fines list.
        assertNull(G.progressDialog);

        // Time is moved forward again so that work posted after the refusal runs before the stub's
        // current code is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> server.captchaCode() != null);
        ((EditText) inquiry.findViewById(R.id.edtCaptcha)).setText(server.captchaCode());
        inquiry.findViewById(R.id.btnInquiry).performClick();
        // Once the inquiry answers, the fines list is shown in G.progressDialog.
        TestSupport.waitFor(() -> G.progressDialog != null);

        ListView fines = G.progressDialog.findViewById(R.id.lstContent);
        assertTrue(fines.getAdapter().getCount() > 0);
        BillItem fine = (BillItem) fines.getAdapter().getItem(0);
        // getView builds the row view for item 0, and clicking its layoutCarFine starts
        // BillActivity in fine mode for that fine.
        fines.getAdapter().getView(0, null, fines).findViewById(R.id.layoutCarFine).performClick();
        Intent pay = shadowOf(bill).getNextStartedActivity();
        assertEquals(bill.getString(R.string.pay_car_fine), pay.getStringExtra("activity_name"));

        BillActivity filled = Robolectric.buildActivity(BillActivity.class, pay).setup().get();
        assertEquals(fine.billId, ((EditText) filled.findViewById(R.id.editBillID)).getText().toString());
        // The screen shows the fine's amount divided by ten, so an amount of "500000" would appear
        // as 50,000 in a locale with comma grouping.
        assertEquals(NumberFormat.getNumberInstance().format(Long.parseLong(fine.amount) / 10),
                ((TextView) filled.findViewById(R.id.billAmount)).getText().toString());
    }

    /**
     * activity_name carries the localized title that selects the mode; setup() runs the activity
     * up to resumed.
     */
    private static BillActivity launch(int name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillActivity.class)
                .putExtra("activity_name", RuntimeEnvironment.getApplication().getString(name));
        return Robolectric.buildActivity(BillActivity.class, intent).setup().get();
    }

    /**
     * Counts the rows for a bill id; it serves as the wait condition and also checks that no
     * duplicate was stored.
     */
    private static int billRows(String billId) {
        try (Cursor rows = G.database.rawQuery("SELECT id FROM bill WHERE bill_id = ?", new String[] {billId})) {
            return rows.getCount();
        }
    }
}

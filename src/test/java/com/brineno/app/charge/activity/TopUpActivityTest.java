/*
 * Runs the top-up screen through its payment paths. It dials USSD when that is the only gateway,
 * verifies a gateway order marked paid on the stub server into a receipt and a topup row, and
 * still produces an order for an unlisted gateway name. Some amounts are refused before any order
 * is made. setUp clears PaymentHelper.orderHash, so a null hash later proves no order was created,
 * and a non-null one signals that the asynchronous order has arrived.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;
import com.brineno.app.charge.network.PaymentHelper;

import ir.aftabcharge.app.R;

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

import stub.ChargeServer;
import stub.Order;

/** Top-up: USSD dial string, the gateway order verified into a receipt and a topup row, a refused amount. */
@RunWith(RobolectricTestRunner.class)
public class TopUpActivityTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Before
	public void setUp() {
		TestSupport.storage();
		G.isEnabled = true;
		G.ussdCode = "788";
		PaymentHelper.orderHash = null;
	}

	private TopUpActivity open(String phone, String gateways) {
		// The user is stored with an empty operator; the paid test still expects type MCI in the
		// order for 09121234567.
		TestSupport.user(phone, "user@example.com", "");
		G.paymentGateways = gateways;
		return Robolectric.buildActivity(TopUpActivity.class).setup().get();
	}

	@Test
	public void ussdDialsTopUpCode() {
		// Granted up front so submit dials instead of showing the permission notice.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
		TopUpActivity activity = open("09121234567", "[\"USSD\"]");
		((SeekBar) activity.findViewById(R.id.SeekBar)).setProgress(3);
		activity.findViewById(R.id.ButtonSubmit).performClick();

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The expected string uses the 788 code from setUp and ends with the phone number, the
		// amount field and *1, with # encoded as %23.
		assertEquals("tel:*788*97*0012341100" + "0000000000000000000" + "09121234567*100000*1%23", call.getDataString());
	}

	@Test
	public void paidGatewayOrderIsVerifiedIntoReceiptAndRow() throws Exception {
		TopUpActivity activity = open("09121234567", "[\"Zarinpal\",\"USSD\"]");
		((SeekBar) activity.findViewById(R.id.SeekBar)).setProgress(2);
		// With the slider at 2, the order amount must be 5000.
		activity.findViewById(R.id.ButtonSubmit).performClick();

		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = TestSupport.startedForResult(activity);
		// Started for a result with request code 202, as an ACTION_VIEW of the gateway URL.
		assertEquals(202, started.requestCode);
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		Order order = ChargeServer.start().order(PaymentHelper.orderHash);
		assertEquals(ChargeServer.start().base() + "/gateway/" + order.orderHash, started.intent.getDataString());
		assertEquals("MCI", order.fields.get("type"));
		assertEquals("5000", order.fields.get("amount"));

		// Paid on the stub before the result is delivered, so verification finds it paid.
		ChargeServer.start().markPaid(order.orderHash);
		shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
		// Verification finishes off the test thread, so the test waits until the receipt with its
		// TextrefId view is showing.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.TextrefId) != null);

		Dialog receipt = ShadowDialog.getLatestDialog();
		assertEquals(order.refId, ((TextView) receipt.findViewById(R.id.TextrefId)).getText().toString());
		// The receipt shows the localised mci label, while the row stores the code MCI.
		assertEquals(activity.getString(R.string.mci), ((TextView) receipt.findViewById(R.id.TextOperator)).getText().toString());
		try (Cursor row = G.database.rawQuery("SELECT operator, amount, cell_phone FROM topup WHERE tran_id = ?", new String[] {order.refId})) {
			assertTrue(row.moveToFirst());
			assertEquals("MCI", row.getString(0));
			assertEquals("5000", row.getString(1));
			assertEquals("09121234567", row.getString(2));
		}
	}

	@Test
	public void unlistedGatewayIsPaidThroughTheInternetOption() throws Exception {
		TopUpActivity activity = open("09121234567", "[\"Saman\"]");
		// Submitted without touching the slider. "Saman" is not one of the listed options, yet an
		// order is still created.
		activity.findViewById(R.id.ButtonSubmit).performClick();
		// The order is made asynchronously, so the test waits until PaymentHelper records its
		// hash.
		TestSupport.waitFor(() -> PaymentHelper.orderHash != null);

		assertEquals("09121234567", ChargeServer.start().order(PaymentHelper.orderHash).fields.get("cellphone"));
	}

	@Test
	public void amountsOutsideTheirLimitsAreRefused() {
		TopUpActivity activity = open("09351234567", "[\"Zarinpal\"]");
		// Idles so the screen's initial posted work runs before the fields are edited.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.editAmount)).setText("400");
		// editing the number keeps the amount typed
		((EditText) activity.findViewById(R.id.editPhone)).setText("09351234568");
		// Idles after the phone edit so work posted by that change has run before submit.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.ButtonSubmit).performClick();

		// An amount of 400 is refused with a toast, no order hash and no gateway started.
		assertEquals(activity.getString(R.string.chargeLimitTopUp), ShadowToast.getTextOfLatestToast());
		assertNull(PaymentHelper.orderHash);
		assertNull(shadowOf(activity).getNextStartedActivity());

		// an RTL amazing charge is checked on the amount typed, not on the slider's last value
		activity = open("09221234567", "[\"Zarinpal\"]");
		shadowOf(Looper.getMainLooper()).idle();
		((SeekBar) activity.findViewById(R.id.SeekBar)).setProgress(2);
		((CheckBox) activity.findViewById(R.id.AmazingCharge)).setChecked(true);
		((EditText) activity.findViewById(R.id.editAmount)).setText("3,000");
		// The typed amount includes a thousands comma, and the AmazingCharge box is checked.
		activity.findViewById(R.id.ButtonSubmit).performClick();

		assertEquals(activity.getString(R.string.rtl_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtError)).getText().toString());
		// orderHash is still null from setUp, since neither part created an order.
		assertNull(PaymentHelper.orderHash);
	}
}

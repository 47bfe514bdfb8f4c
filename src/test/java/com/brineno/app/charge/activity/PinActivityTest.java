/*
 * Exercises the charge PIN screen's three outcomes. It dials USSD when that is the only gateway,
 * verifies a gateway order that the stub server marks paid, and handles a return from the gateway
 * without payment. G.paymentGateways, a JSON array set before each screen opens, decides which
 * path submit takes. submitToGateway holds the checks shared by both gateway tests.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;
import com.brineno.app.charge.network.PaymentHelper;

import ir.aftabcharge.app.R;

import java.util.List;
import java.util.Map;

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

/** Charge PIN: USSD dial string, a paid gateway order verified into the pin receipt and row, an unpaid return. */
@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Before
	public void setUp() {
		// Each test gets fresh storage, a user on MCI, G.isEnabled true and a fixed USSD code.
		TestSupport.storage();
		TestSupport.user("09121234567", "user@example.com", "MCI");
		G.isEnabled = true;
		G.ussdCode = "788";
	}

	private PinActivity open(String gateways) {
		// A JSON array string of gateway names; with only "USSD" in it, submit dials instead of
		// opening a gateway.
		G.paymentGateways = gateways;
		PinActivity activity = Robolectric.buildActivity(PinActivity.class).setup().get();
		((SeekBar) activity.findViewById(R.id.SeekBar)).setProgress(3);
		return activity;
	}

	/** Submits and returns the gateway page the order opened, after checking the code it waits for. */
	private ShadowActivity.IntentForResult submitToGateway(PinActivity activity) throws Exception {
		// Submitting must start the gateway page for a result with request code 200 and without
		// FLAG_ACTIVITY_NEW_TASK. Android delivers a canceled result at once to a caller whose
		// target starts in a new task.
		activity.findViewById(R.id.ButtonSubmit).performClick();
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = TestSupport.startedForResult(activity);
		assertEquals(200, started.requestCode);
		assertEquals(0, started.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The page URL is the stub server's base, then /gateway/, then the order hash
		// PaymentHelper kept.
		assertEquals(ChargeServer.start().base() + "/gateway/" + PaymentHelper.orderHash, started.intent.getDataString());
		// With the slider at 3 and an MCI user, the order's productId is CC-MCI-10000.
		assertEquals("CC-MCI-10000", ChargeServer.start().order(PaymentHelper.orderHash).fields.get("productId"));
		return started;
	}

	@Test
	public void ussdDialsPinCode() {
		// Both permissions are granted up front, so submit dials at once instead of showing the
		// permission notice.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
		// Overrides the code from setUp, so the dial string below must start with *733*.
		G.ussdCode = "733";
		PinActivity activity = open("[\"USSD\"]");
		activity.findViewById(R.id.ButtonSubmit).performClick();

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*733*4*97*0012342" + "1000" + "010000" + "9121234567" + "0000000000000" + "*1%23", call.getDataString());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void paidInternetOrderIsVerifiedIntoPinReceiptAndRow() throws Exception {
		PinActivity activity = open("[\"USSD\",\"Mobile\",\"Internet\"]");
		// Picks the Internet option among the three gateways before submitting.
		activity.findViewById(R.id.BankInternet).performClick();
		ShadowActivity.IntentForResult started = submitToGateway(activity);

		Order order = ChargeServer.start().order(PaymentHelper.orderHash);
		// The order is marked paid on the stub server before the result arrives, so the screen's
		// verification finds it paid.
		ChargeServer.start().markPaid(order.orderHash);
		// The PIN the server issued is the first entry of the order's details list.
		String pin = (String) ((List<Map<String, Object>>) order.details).get(0).get("pin");
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		// Verification finishes off the test thread, so the test waits until the receipt dialog
		// with its TextPin view is showing.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.TextPin) != null);

		Dialog receipt = ShadowDialog.getLatestDialog();
		assertEquals("*140*#" + pin + "#", ((TextView) receipt.findViewById(R.id.TextPin)).getText().toString());
		assertEquals(order.refId, ((TextView) receipt.findViewById(R.id.TextRefId)).getText().toString());
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The receipt also copies the PIN's dial string to the clipboard.
		assertEquals("*140*#" + pin + "#", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The stored row is found by a tran_id equal to the order's refId, and it keeps the
		// product id and the PIN.
		try (Cursor row = G.database.rawQuery("SELECT pin_product_kind, pin FROM pin WHERE tran_id = ?", new String[] {order.refId})) {
			assertTrue(row.moveToFirst());
			assertEquals("CC-MCI-10000", row.getString(0));
			assertEquals(pin, row.getString(1));
		}
	}

	@Test
	public void unpaidReturnFromGatewayEndsInPayNotComplete() throws Exception {
		PinActivity activity = open("[\"Zarinpal\"]");
		ShadowActivity.IntentForResult started = submitToGateway(activity);

		// RESULT_CANCELED while the order is still unpaid on the server.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

		assertEquals(activity.getString(R.string.pay_not_complete), ShadowToast.getTextOfLatestToast());
	}
}

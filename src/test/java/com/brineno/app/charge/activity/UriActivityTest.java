/*
 * Runs a gateway top-up from start to finish against ChargeServer under Robolectric. order()
 * starts the purchase through PaymentHelper, and opened() waits for the browser intent and checks
 * it against the server's record of the order. returnFrom() reads the gateway page's redirect
 * link, feeds it to UriActivity, and then builds each DialogActivity that gets started, returning
 * the last dialog shown. setUp and each order clear shared static state (G's fields,
 * PaymentHelper.orderHash, and the queue of started activities), so every lookup sees only this
 * test's order.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;
import com.brineno.app.charge.network.PaymentHelper;

import ir.aftabcharge.app.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import stub.ChargeServer;
import stub.Order;

/** The gateway's return link: UriActivity hands the result to DialogActivity's receipt or error dialog. */
@RunWith(RobolectricTestRunner.class)
public class UriActivityTest {
	/**
	 * Starts the server once for the class. The later ChargeServer.start() calls in the tests use
	 * the returned server to reach its base URL and its orders.
	 */
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	private ShadowApplication app;

	@Before
	public void setUp() {
		// Each test starts with a user whose operator is MTN and with "Internet" as the only
		// gateway, which is the choice the buy-again step clicks.
		TestSupport.storage();
		TestSupport.user("09351234567", "user@example.com", "MTN");
		G.paymentGateways = "[\"Internet\"]";
		G.pendingIntent = null;
		// A bare started Activity serves as G.currentActivity so the app code has a live activity
		// to work from.
		G.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		app = shadowOf(RuntimeEnvironment.getApplication());
		// Empties the queue of started activities so that opened() waits for this test's browser
		// intent and nothing earlier.
		app.clearNextStartedActivities();
	}

	/** Orders a top-up through the app's gateway call and returns the order the browser would open. */
	private Order order() throws Exception {
		// Clears the hash before ordering so opened() cannot look up a hash left over from an
		// earlier order.
		PaymentHelper.orderHash = null;
		new PaymentHelper.ZarinpalPurchase().topUpWithGateway("09351234567", "MTN", "10000", "user@example.com", "");
		return opened();
	}

	private Order opened() throws Exception {
		// Polls because the browser intent may be started after topUpWithGateway has returned.
		TestSupport.waitFor(() -> app.peekNextStartedActivity() != null);
		Intent browser = app.getNextStartedActivity();
		Order order = ChargeServer.start().order(PaymentHelper.orderHash);
		assertEquals(ChargeServer.start().base() + "/gateway/" + order.orderHash, browser.getDataString());
		return order;
	}

	/** Plays the browser on the gateway page, opens its return link and follows DialogActivity's starts. */
	private Dialog returnFrom(Order order) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(ChargeServer.start().base() + "/gateway/" + order.orderHash).openConnection();
		// Redirects are not followed, so the app-scheme return link can be read from the Location
		// header.
		page.setInstanceFollowRedirects(false);
		String link = page.getHeaderField("Location");
		page.disconnect();
		// Using the link as the assertion message shows the actual link when the prefix check
		// fails.
		assertTrue(link, link.startsWith(RuntimeEnvironment.getApplication().getString(R.string.schemaPrefix) + "://purchase/?data="));
		Robolectric.buildActivity(UriActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
		// Drains every started activity. Each one must be DialogActivity and is built so its
		// dialog is shown, and the latest dialog is what the test checks.
		for (Intent next = app.getNextStartedActivity(); next != null; next = app.getNextStartedActivity()) {
			assertEquals(DialogActivity.class.getName(), next.getComponent().getClassName());
			Robolectric.buildActivity(DialogActivity.class, next).setup();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void paidTopUpShowsReceiptStoresRowAndBuysAgain() throws Exception {
		Order order = order();
		// Marking the order paid before the return is what makes the app show the receipt rather
		// than the error dialog.
		ChargeServer.start().markPaid(order.orderHash);
		Dialog receipt = returnFrom(order);

		assertEquals(order.refId, ((TextView) receipt.findViewById(R.id.TextrefId)).getText().toString());
		assertEquals(G.resources.getString(R.string.mtn), ((TextView) receipt.findViewById(R.id.TextOperator)).getText().toString());
		assertEquals(G.resources.getString(R.string.online), ((TextView) receipt.findViewById(R.id.txtType)).getText().toString());
		// The purchase row is found by the gateway's refId. An isOffline value of "0" marks it as
		// the online purchase.
		try (Cursor row = G.database.rawQuery("SELECT operator, amount, cell_phone, isOffline FROM topup WHERE tran_id = ?", new String[] {order.refId})) {
			assertTrue(row.moveToFirst());
			assertEquals("MTN", row.getString(0));
			assertEquals("10000", row.getString(1));
			assertEquals("09351234567", row.getString(2));
			assertEquals("0", row.getString(3));
		}

		// Cleared so opened() finds the second order rather than the first.
		PaymentHelper.orderHash = null;
		receipt.findViewById(R.id.btnBuyAgain).performClick();
		// Choosing the Internet gateway from the buy-again flow must start a new order that has a
		// new hash but the same operator, amount and phone.
		receipt.findViewById(R.id.BankInternet).performClick();
		Order again = opened();
		assertNotEquals(order.orderHash, again.orderHash);
		assertEquals("MTN", again.fields.get("type"));
		assertEquals("10000", again.fields.get("amount"));
		assertEquals("09351234567", again.fields.get("cellphone"));
	}

	@Test
	public void unpaidOrderShowsErrorDialog() throws Exception {
		// The order is never marked paid, so the return ends in the error dialog.
		Dialog error = returnFrom(order());

		assertEquals("\u067e\u0631\u062f\u0627\u062e\u062a \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", ((TextView) error.findViewById(R.id.txtError)).getText().toString());
	}
}

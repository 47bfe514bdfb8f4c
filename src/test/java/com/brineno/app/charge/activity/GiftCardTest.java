/*
 * Opens GiftCardActivity and AntiVirusActivity on the stub's catalogues, and follows a gift card
 * from its details screen through payment to the receipt and the pin row. setUp opens storage,
 * saves a user, enables the app with three gateways and clears PaymentHelper.orderHash. It then
 * waits until G.giftCardProducts and G.antivirusProducts are both set, because the tiles are built
 * from them. The paid test has the stub mark the order paid before RESULT_OK is handed back, then
 * waits for the verification answer that fills the receipt and the pin table.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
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

import stub.ChargeServer;
import stub.Order;

/** Gift cards and antivirus: the stand-in's catalogue as tiles, the offline layout, a paid card verified into receipt and row. */
@RunWith(RobolectricTestRunner.class)
public class GiftCardTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.storage();
		TestSupport.user("09121234567", "user@example.com", "");
		G.isEnabled = true;
		// The list includes Internet, the option the paid test picks through BankInternet.
		G.paymentGateways = "[\"USSD\",\"Mobile\",\"Internet\"]";
		// Cleared so that the hash read after submit belongs to this test's own order.
		PaymentHelper.orderHash = null;
		TestSupport.waitFor(() -> G.giftCardProducts != null && G.antivirusProducts != null);
	}

	@Test
	public void catalogueTilesAndOfflineLayout() {
		Application app = RuntimeEnvironment.getApplication();
		Activity cards = Robolectric.buildActivity(GiftCardActivity.class, new Intent(app, GiftCardActivity.class)).setup().get();
		// Tiles up to the catalogue's size are visible and the rest are INVISIBLE, so btn3 and
		// btn4 show three gift cards, and the antivirus catalogue ends after two.
		assertEquals(View.VISIBLE, cards.findViewById(R.id.btn3).getVisibility());
		assertEquals(View.INVISIBLE, cards.findViewById(R.id.btn4).getVisibility());
		Activity antivirus = Robolectric.buildActivity(AntiVirusActivity.class, new Intent(app, AntiVirusActivity.class)).setup().get();
		assertEquals(View.VISIBLE, antivirus.findViewById(R.id.btn2).getVisibility());
		assertEquals(View.INVISIBLE, antivirus.findViewById(R.id.btn3).getVisibility());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored after the offline check.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, the screen shows the no-internet layout and removes the product
		// scroll entirely (GONE).
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Activity offline = Robolectric.buildActivity(GiftCardActivity.class, new Intent(app, GiftCardActivity.class)).setup().get();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.layoutNoInternetAccess).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.scrollProducts).getVisibility());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// Try again checks the connection once more on the same activity and brings the tiles
		// back.
		offline.findViewById(R.id.btnTryAgain).performClick();
		assertEquals(View.GONE, offline.findViewById(R.id.layoutNoInternetAccess).getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.btn1).getVisibility());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void paidGiftCardOrderIsVerifiedIntoReceiptAndRow() throws Exception {
		Activity cards = Robolectric.buildActivity(GiftCardActivity.class).setup().get();
		cards.findViewById(R.id.btn1).performClick();
		Activity activity = Robolectric.buildActivity(GiftCardDetailsActivity.class, shadowOf(cards).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The price here is shown grouped, while the receipt below shows "420000" ungrouped.
		assertEquals("420,000", ((TextView) activity.findViewById(R.id.txtAmount)).getText().toString());
		activity.findViewById(R.id.BankInternet).performClick();
		activity.findViewById(R.id.ButtonSubmit).performClick();

		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = TestSupport.startedForResult(activity);
		// 200 is the request code of the product gateway start; bills use 201.
		assertEquals(200, started.requestCode);
		// The order is read back from the stub by the hash that PaymentHelper kept, to check the
		// product id and phone the app sent.
		Order order = ChargeServer.start().order(PaymentHelper.orderHash);
		assertEquals("GC-GOOGLEPLAY-10", order.fields.get("productId"));
		assertEquals("09121234567", order.fields.get("cellphone"));

		// The order is marked paid before RESULT_OK comes back, so the verification finds it paid.
		ChargeServer.start().markPaid(order.orderHash);
		shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
		// Waits for a dialog that has TextRefId, because while verification runs the latest dialog
		// may lack that view.
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.TextRefId) != null);

		Dialog receipt = ShadowDialog.getLatestDialog();
		assertEquals(order.refId, ((TextView) receipt.findViewById(R.id.TextRefId)).getText().toString());
		assertEquals("گوگل پلی 10 دلاری", ((TextView) receipt.findViewById(R.id.TextOperator)).getText().toString().trim());
		assertEquals("420000", ((TextView) receipt.findViewById(R.id.TextAmount)).getText().toString());
		// The receipt hides the pin and serial, but both are still stored in the pin table, where
		// they are checked against the first card in the order's details.
		assertEquals(View.GONE, receipt.findViewById(R.id.layoutPin).getVisibility());
		assertEquals(View.GONE, receipt.findViewById(R.id.layoutPinDivider).getVisibility());
		assertEquals(View.GONE, receipt.findViewById(R.id.lnrSerial).getVisibility());
		Map<String, Object> card = (Map<String, Object>) ((List<Object>) order.details).get(0);
		try (Cursor row = G.database.rawQuery("SELECT pin_product_kind, pin, serial FROM pin WHERE tran_id = ?", new String[] {order.refId})) {
			assertTrue(row.moveToFirst());
			assertEquals("GC-GOOGLEPLAY-10", row.getString(0));
			assertEquals(card.get("pin"), row.getString(1));
			assertEquals(card.get("serial"), row.getString(2));
		}
		// the pins are kept in the app's own storage
		assertEquals(activity.getDatabasePath("database.db").getPath(), G.database.getPath());

		// a verification that fails closes its wait dialog
		TestSupport.unreachable(() -> shadow.receiveResult(started.intent, Activity.RESULT_OK, null));
		// The refused request fails asynchronously, so the dialog's state is polled.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

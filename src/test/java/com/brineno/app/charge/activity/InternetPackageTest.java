/*
 * Walks the internet-package screens from OperatorsActivity through an operator's group tiles to
 * InternetPackageDetailsActivity, whose spinner and price come from that group's array in
 * G.internetPackagesJson. details() skips the earlier screens by passing that array directly as
 * the packageValue extra. One test buys by USSD, with a dial string built from G.ussdCode, the
 * package and the user's phone. The other pays through the gateway and checks the internet_package
 * row that the verified order writes.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;
import com.brineno.app.charge.network.PaymentHelper;

import ir.aftabcharge.app.R;

import java.util.Iterator;

import org.json.JSONObject;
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

/** Internet packages: the operators' groups, a package by USSD, a paid package order verified into its row. */
@RunWith(RobolectricTestRunner.class)
public class InternetPackageTest {
	/**
	 * Group keys under "mtn" in G.internetPackagesJson, used both to open a group and to find its
	 * tile.
	 */
	private static final String MONTHLY = "اینترنت ایرانسل ماهانه";
	private static final String DAILY = "اینترنت ایرانسل روزانه";

	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Before
	public void setUp() {
		TestSupport.storage();
		TestSupport.user("09351234567", "user@example.com", "");
		G.isEnabled = true;
		// The service code that the dial string below starts with, *788*.
		G.ussdCode = "788";
		G.paymentGateways = "[\"USSD\",\"Mobile\",\"Internet\"]";
		PaymentHelper.orderHash = null;
	}

	private InternetPackageDetailsActivity details(String group) throws Exception {
		// Carries the group name, that group's package array as JSON text and the operator key, so
		// the details screen opens without the earlier screens.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternetPackageDetailsActivity.class)
				.putExtra("packageName", group)
				.putExtra("packageValue", new JSONObject(G.internetPackagesJson).getJSONObject("mtn").getJSONArray(group).toString())
				.putExtra("operator_name", "mtn");
		InternetPackageDetailsActivity activity = Robolectric.buildActivity(InternetPackageDetailsActivity.class, intent).setup().get();
		// Runs whatever the screen posted during setup before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void operatorGroupsAndGroupPackagesAreListedFromJson() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, OperatorsActivity.class).putExtra("activity_name", app.getString(R.string.internet_packages));
		OperatorsActivity operators = Robolectric.buildActivity(OperatorsActivity.class, start).setup().get();

		operators.findViewById(R.id.btnMci).performClick();
		Activity mci = Robolectric.buildActivity(InternetPackagesActivity.class, shadowOf(operators).getNextStartedActivity()).setup().get();
		// MCI has two group tiles and MTN has six; the tiles after them stay INVISIBLE rather than
		// GONE.
		assertEquals(View.VISIBLE, mci.findViewById(R.id.btn2).getVisibility());
		assertEquals(View.INVISIBLE, mci.findViewById(R.id.btn3).getVisibility());

		operators.findViewById(R.id.btnMtn).performClick();
		Activity mtn = Robolectric.buildActivity(MtnPackageActivity.class, shadowOf(operators).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, mtn.findViewById(R.id.btn6).getVisibility());
		assertEquals(View.INVISIBLE, mtn.findViewById(R.id.btn7).getVisibility());

		int slot = 1;
		// Counts the keys of "mtn" up to MONTHLY, giving its 1-based position, which is its tile
		// number: if MONTHLY were the third key, slot would end at 3 and btn3 would be clicked.
		// This depends on keys() keeping the JSON's order, and a missing group ends in
		// NoSuchElementException.
		for (Iterator<String> groups = new JSONObject(G.internetPackagesJson).getJSONObject("mtn").keys(); !groups.next().equals(MONTHLY); slot++);
		// Tile ids are looked up by name: btn1, btn2 and so on.
		mtn.findViewById(mtn.getResources().getIdentifier("btn" + slot, "id", mtn.getPackageName())).performClick();
		Intent next = shadowOf(mtn).getNextStartedActivity();
		assertEquals(MONTHLY, next.getStringExtra("packageName"));
		Activity details = Robolectric.buildActivity(InternetPackageDetailsActivity.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner spinner = details.findViewById(R.id.spinner);
		// MONTHLY holds two packages, and the price shown is that of the first, which is selected
		// by default.
		assertEquals(2, spinner.getCount());
		assertEquals("۱۰ گیگابایت", spinner.getItemAtPosition(1).toString());
		assertEquals("130,800", ((TextView) details.findViewById(R.id.txtAmount)).getText().toString());
	}

	@Test
	public void ussdDialsPackageCodeAndRefusesOver200000() throws Exception {
		// Granted up front so that the first submit dials at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS);
		InternetPackageDetailsActivity activity = details(MONTHLY);
		activity.findViewById(R.id.ButtonSubmit).performClick();

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The amount in the code is ten times the displayed price, 130,800 × 10 = 1308000; the
		// closing '#' is sent as %23 because a raw '#' would start a URI fragment.
		assertEquals("tel:*788*97*0012344031" + "0000000000000000000" + "09351234567*1308000*1%23", call.getDataString());

		((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
		// Selects the second package; its selection reaches the listener through a post, so the
		// looper is run before submitting.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.ButtonSubmit).performClick();
		assertEquals(activity.getString(R.string.prevent_ussd_high_purchase), ShadowToast.getTextOfLatestToast());
		// The refusal starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void paidPackageOrderIsVerifiedIntoRow() throws Exception {
		InternetPackageDetailsActivity activity = details(DAILY);
		// With the internet-bank option picked, submit goes to the gateway instead of dialling.
		activity.findViewById(R.id.BankInternet).performClick();
		activity.findViewById(R.id.ButtonSubmit).performClick();

		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult started = TestSupport.startedForResult(activity);
		assertEquals(200, started.requestCode);
		Order order = ChargeServer.start().order(PaymentHelper.orderHash);
		// The daily group's package is sent with id 101.
		assertEquals("101", order.fields.get("packageId"));

		ChargeServer.start().markPaid(order.orderHash);
		shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.TextrefId) != null);

		Dialog receipt = ShadowDialog.getLatestDialog();
		assertEquals(order.refId, ((TextView) receipt.findViewById(R.id.TextrefId)).getText().toString());
		assertEquals(order.productName, ((TextView) receipt.findViewById(R.id.TextOperator)).getText().toString());
		try (Cursor row = G.database.rawQuery("SELECT package_id, package_name, amount, cell_phone FROM internet_package WHERE tran_id = ?", new String[] {order.refId})) {
			assertTrue(row.moveToFirst());
			// package_id stores the package id and a second value joined by ';', and the amount
			// 21800 comes back as text.
			assertEquals("101;11", row.getString(0));
			assertEquals(order.productName, row.getString(1));
			assertEquals("21800", row.getString(2));
			assertEquals("09351234567", row.getString(3));
		}

		// a verification that fails closes its wait dialog
		TestSupport.unreachable(() -> shadow.receiveResult(started.intent, Activity.RESULT_OK, null));
		// The refused request fails asynchronously, so the dialog's state is polled.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

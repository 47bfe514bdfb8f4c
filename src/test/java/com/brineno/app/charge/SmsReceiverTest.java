/*
 * Drives SmsReceiver end to end. pdu builds raw SMS-DELIVER PDUs, and receive splits a bank
 * message into concatenated parts, hands them to the receiver, takes the VIEW link it starts and
 * opens that link in UriActivity, returning the receipt dialog. Each test then checks the
 * receipt's fields and the row that assertRow reads back from G.database. setUp reopens storage
 * and clears the static pending intent and current activity before every test, so a link or
 * activity left by one test is not seen by the next.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import android.widget.TextView;

import com.brineno.app.charge.activity.UriActivity;

import ir.aftabcharge.app.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.ChargeServer;

/** Bank SMS receipts: SMS_RECEIVED with PDUs from a known sender, the stored row (isOffline 1) and UriActivity's offline receipt. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
	/**
	 * The stub server is started once for the class; later calls to ChargeServer.start() are used
	 * to reach the running stub.
	 */
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Before
	public void setUp() {
		TestSupport.storage();
		G.pendingIntent = null;
		G.currentActivity = null;
	}

	/** An SMS-DELIVER PDU without SMSC, with a concatenation header and a UCS2 body. */
	private static byte[] pdu(String sender, String text, int seq, int total) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The service-centre address length is 0, so the PDU goes straight to the SMS-DELIVER
		// header.
		out.write(0);
		// 0x44 sets TP-UDHI (0x40), which tells the receiver a user-data header comes before the
		// text, and TP-MMS (0x04); the low two bits 00 mark SMS-DELIVER.
		out.write(0x44);
		// The address length counts digits, not octets, so a ten-digit sender writes 10 although
		// only five octets follow.
		out.write(sender.length());
		// The type of address is unknown numbering type, ISDN telephone plan.
		out.write(0x81);
		// Semi-octet encoding needs an even digit count, so an odd-length sender gets an F filler
		// nibble.
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each digit pair is swapped into one octet, low digit first: for "3000000001" the
			// pairs "30", "00", "00", "00", "01" become 0x03, 0x00, 0x00, 0x00, 0x10.
			out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		out.write(0);
		// Data coding scheme 8 selects UCS2, so the body is two bytes per character.
		out.write(8);
		// A fixed seven-octet service-centre timestamp in semi-octets.
		out.write(new byte[] {0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
		// UTF-16BE without a byte-order mark is the UCS2 byte order the PDU expects.
		byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
		// With UCS2 the user-data length is in octets: six header octets plus two per character,
		// so 67 characters give 6 + 134 = 140, the PDU maximum.
		out.write(6 + body.length);
		// The user-data header has length 5, element 0 (concatenation with an 8-bit reference),
		// element length 3, reference 7 shared by all parts, then the total part count and this
		// part's 1-based number.
		out.write(new byte[] {5, 0, 3, 7, (byte) total, (byte) seq}, 0, 6);
		out.write(body, 0, body.length);
		return out.toByteArray();
	}

	/** Delivers the message as the bank would send it, opens the link SmsReceiver starts and returns the dialog shown. */
	private static Dialog receive(String body) {
		Application app = RuntimeEnvironment.getApplication();
		// 140 octets less the 6-octet header leave 134, which is 67 UCS2 characters per part, and
		// the division rounds up: a 100-character body gives (100 + 66) / 67 = 2 parts, covering
		// characters 0–66 and 67–99.
		int parts = (body.length() + 66) / 67;
		Object[] pdus = new Object[parts];
		for (int i = 0; i < parts; i++) {
			// Every part has the same sender and the same total, so the parts differ only in seq
			// and text.
			pdus[i] = pdu("3000000001", body.substring(i * 67, Math.min(body.length(), i * 67 + 67)), i + 1, parts);
		}
		// The broadcast goes straight to the receiver that the manifest declares for SMS_RECEIVED.
		new SmsReceiver().onReceive(app, new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus));
		// Runs whatever the receiver posted to the main looper before the started activities are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent link = null;
		// Drains every started activity and keeps the last VIEW one, so earlier starts or other
		// actions cannot hide the link.
		for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
			if (Intent.ACTION_VIEW.equals(next.getAction())) {
				link = next;
			}
		}
		assertNotNull(link);
		// setup() runs UriActivity through create, start and resume; after it returns, the receipt
		// is the latest dialog.
		Robolectric.buildActivity(UriActivity.class, link).setup();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Compares only the first matching row, column by column in SELECT order. getString turns
	 * integer columns into text, so isOffline is checked as "1", and columns past expected.length
	 * are not checked.
	 */
	private static void assertRow(String sql, String tranId, String... expected) {
		try (Cursor row = G.database.rawQuery(sql, new String[] {tranId})) {
			assertTrue(row.moveToFirst());
			for (int i = 0; i < expected.length; i++) {
				assertEquals(expected[i], row.getString(i));
			}
		}
	}

	@Test
	public void topUp() {
		Dialog receipt = receive("بانک\nخرید شارژ مستقیم ایرانسل\nمبلغ:10000 ریال\nشماره:09351234567\nکد پیگیری:111222\n");

		// The row keeps the operator code "MTN", while the receipt shows the localized
		// R.string.mtn.
		assertRow("SELECT operator, amount, cell_phone, isOffline FROM topup WHERE tran_id = ?", "111222", "MTN", "10000", "09351234567", "1");
		assertEquals(G.resources.getString(R.string.mtn), text(receipt, R.id.TextOperator));
		assertEquals("111222", text(receipt, R.id.TextrefId));
		assertEquals(G.resources.getString(R.string.offline), text(receipt, R.id.txtType));

		// closed with its bank panel open, the next receipt opens its panel on the first tap too
		receipt.findViewById(R.id.btnBuyAgain).performClick();
		receipt.dismiss();
		// The second message carries a new tracking code, 111223, so it gets its own row and
		// receipt.
		Dialog next = receive("بانک\nخرید شارژ مستقیم ایرانسل\nمبلغ:20000 ریال\nشماره:09351234567\nکد پیگیری:111223\n");
		next.findViewById(R.id.btnBuyAgain).performClick();
		assertEquals(View.VISIBLE, next.findViewById(R.id.layoutBanks).getVisibility());
	}

	@Test
	public void amazingTopUpShowsAmazingLabel() {
		Dialog receipt = receive("بانک\nخرید شارژ مستقیم شگفت انگیز ایرانسل\nمبلغ:10000 ریال\nشماره:09351234567\nکد پیگیری:111333\n");

		// The amazing variant is stored as "MTN!" and shown with R.string.mtn_amazing.
		assertRow("SELECT operator FROM topup WHERE tran_id = ?", "111333", "MTN!");
		assertEquals(G.resources.getString(R.string.mtn_amazing), text(receipt, R.id.TextOperator));
	}

	@Test
	public void pin() {
		Dialog receipt = receive("بانک\nخرید رمز شارژ همراه اول\nمبلغ:20000 ریال\nرمز:1234567890123456\nکد پیگیری:333444\n");

		// For an MCI pin of 20000, pin_product_kind reads CC-MCI-20000, and unit_amount comes back
		// as text.
		assertRow("SELECT pin_product_kind, pin, unit_amount, isOffline FROM pin WHERE tran_id = ?", "333444", "CC-MCI-20000", "1234567890123456", "20000", "1");
		assertEquals(G.resources.getString(R.string.mci), text(receipt, R.id.TextOperator));
		// The receipt wraps the pin in its USSD entry form, with *140*# before it and # after it.
		assertEquals("*140*#1234567890123456#", text(receipt, R.id.TextPin));
		// the call button dials the code whole, its inner '#' included
		Application app = RuntimeEnvironment.getApplication();
		// CALL_PHONE is granted so that the call button's dial can go ahead.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		G.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		receipt.findViewById(R.id.ButtonCall).performClick();
		// In a tel: URI a raw '#' would start a fragment, so both '#' signs must arrive as %23 for
		// the whole code to be dialled.
		assertEquals("tel:*140*%231234567890123456%23", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void bill() {
		Dialog receipt = receive("بانک\nپرداخت قبض آب\nشناسه قبض:1234567890123\nشناسه پرداخت:12000123\nمبلغ:120000 ریال\nکد پیگیری:555666\n");

		// Every column comes back as text, so bill_type is compared as "1" and the amount as
		// "120000".
		assertRow("SELECT bill_type, bill_id, payment_id, bill_amount, isOffline FROM bill WHERE tran_id = ?", "555666", "1", "1234567890123", "12000123", "120000", "1");
		assertEquals("1234567890123", text(receipt, R.id.TextBillID));
		assertEquals("555666", text(receipt, R.id.TextRefId));
	}

	/** A package the catalogue doesn't list, stored without id and price; its link's Base64 holds a '+', which must arrive encoded for UriActivity to read it back. */
	@Test
	public void mtnPackage() {
		Dialog receipt = receive("بانک\nاینترنت ایرانسل پرسرعت-۵ گیگابایت\nخرید بسته اینترنت انجام شد\nشماره:09351234567\nک پ:7778889\n");

		// package_id holds two values joined by ';' (compare "101;11" in InternetPackageTest);
		// when neither is known only the separator remains, and amount is empty.
		assertRow("SELECT package_name, package_id, amount, cell_phone, isOffline FROM internet_package WHERE tran_id = ?", "7778889",
				"اینترنت ایرانسل پرسرعت-۵ گیگابایت", ";", "", "09351234567", "1");
		assertEquals("اینترنت ایرانسل پرسرعت-۵ گیگابایت", text(receipt, R.id.TextOperator));
		assertEquals("7778889", text(receipt, R.id.TextrefId));
	}
}

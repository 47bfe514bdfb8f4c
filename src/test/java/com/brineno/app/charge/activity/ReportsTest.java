/*
 * Covers the report screens built on BaseActivity: the charge PIN list with its receipt, delete
 * mode in the gift card, top-up and charge PIN lists, and the internet package list's operator
 * image. Each test starts from emptied pin and topup tables and cleared collections in G, then
 * inserts rows directly and opens a screen. The delete tests drive BaseActivity's shared
 * trashIcon, markAllText and deleteText views. Several tests rebind a row view to another position
 * through the adapter, checking that a reused row does not carry over state.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;

import ir.aftabcharge.app.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.ChargeServer;

/** Reports: the stored purchases listed with their receipts, and deleted by mark all or by ticks. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Before
	public void storage() {
		TestSupport.storage();
		G.database.execSQL("DELETE FROM pin");
		G.database.execSQL("DELETE FROM topup");
		G.pinList.clear();
		G.topUpList.clear();
		G.selectedPins.clear();
		G.pendingIds.clear();
		G.completedIds.clear();
		G.seenIds.clear();
		G.isSyncing = false;
	}

	/**
	 * Inserts a stored pin row with status 100. tran_id and serial are built from the pin, so pin
	 * "2222" gets tran_id T2222 and serial S2222.
	 */
	private static void pin(String kind, String pin, String date) {
		ContentValues row = new ContentValues();
		row.put("status", "100");
		row.put("tran_id", "T" + pin);
		row.put("pin_product_kind", kind);
		row.put("pin_product_name", "MCI 10000");
		row.put("unit_amount", "10000");
		row.put("count", "1");
		row.put("pin", pin);
		row.put("serial", "S" + pin);
		row.put("date", date);
		row.put("isOffline", "0");
		G.database.insert("pin", null, row);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long rows(String table) {
		return DatabaseUtils.queryNumEntries(G.database, table);
	}

	@Test
	public void pinListShowsStoredRowsNewestFirstAndTheReceipt() {
		pin("CC-MCI-10000", "1111", "1400/01/01");
		pin("CC-MCI-10000", "2222", "1400/01/02");
		Activity reports = Robolectric.buildActivity(ReportsActivity.class).setup().get();
		// The reports menu's charge PIN entry starts ListPinActivity, whose Intent is checked and
		// then used to build it.
		reports.findViewById(R.id.ReportChargePin).performClick();
		Intent next = shadowOf(reports).getNextStartedActivity();
		assertEquals(ListPinActivity.class.getName(), next.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(ListPinActivity.class, next).setup().get();
		idle();
		ListView list = (ListView) screen.findViewById(R.id.ListView);
		// getChildCount counts laid-out rows, both of them here.
		assertEquals(2, list.getChildCount());
		View newest = list.getChildAt(0);
		// The row dated 1400/01/02 comes first.
		assertEquals("2222", ((TextView) newest.findViewById(R.id.TextPin)).getText().toString());

		newest.findViewById(R.id.ButtonRoot).performClick();
		Dialog receipt = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.success), ((TextView) receipt.findViewById(R.id.TextStatus)).getText().toString());
		// The receipt wraps the stored pin in the dial string *140*#...#.
		assertEquals("*140*#2222#", ((TextView) receipt.findViewById(R.id.TextPin)).getText().toString());
		assertEquals("S2222", ((TextView) receipt.findViewById(R.id.TextSerial)).getText().toString());
		receipt.findViewById(R.id.btnBuyAgain).performClick();
		// Buy again expands the bank choices inside the same dialog.
		assertEquals(View.VISIBLE, receipt.findViewById(R.id.layoutBanks).getVisibility());
	}

	@Test
	public void markAllThenDeleteEmptiesTheGiftCards() {
		pin("GC-GOOGLEPLAY-10", "1", "1400/01/01");
		pin("GC-STEAM-20", "2", "1400/01/02");
		pin("GC-ITUNES-10", "3", "1400/01/03");
		// Only the three GC- rows are gift cards; this CC- row is a charge PIN.
		pin("CC-MCI-10000", "4", "1400/01/04");
		Activity screen = Robolectric.buildActivity(ListGiftCardActivity.class).setup().get();
		idle();
		// trashIcon enters delete mode. Each click is followed by idling so posted UI work runs
		// before the next step.
		BaseActivity.trashIcon.performClick();
		idle();
		BaseActivity.markAllText.performClick();
		idle();
		BaseActivity.deleteText.performClick();
		idle();

		// Mark all then delete removes the three gift cards and keeps the CC-MCI row, leaving one
		// row in the table.
		assertEquals(1, rows("pin"));
		// With the list empty, the trash icon is hidden.
		assertEquals(View.GONE, BaseActivity.trashIcon.getVisibility());
		assertEquals(0, ((ListView) screen.findViewById(R.id.ListView)).getCount());
	}

	@Test
	public void oneTickedTopUpIsDeletedAndTheOthersKept() {
		for (String phone : new String[] {"09120000001", "09120000002", "09120000003"}) {
			ContentValues row = new ContentValues();
			row.put("status", "100");
			row.put("tran_id", "T" + phone);
			row.put("operator", "MCI");
			row.put("amount", "10000");
			row.put("cell_phone", phone);
			row.put("date", "1400/01/01");
			row.put("isOffline", "0");
			G.database.insert("topup", null, row);
		}
		Activity screen = Robolectric.buildActivity(ListTopUpActivity.class).setup().get();
		idle();
		BaseActivity.trashIcon.performClick();
		idle();
		ListView list = (ListView) screen.findViewById(R.id.ListView);
		View ticked = list.getChildAt(1);
		// Ticks the row at position 1, the 09120000002 phone.
		ticked.findViewById(R.id.chkDelete).performClick();
		// a scroll hands the ticked row's view to another row, which must not untick this one
		list.getAdapter().getView(2, ticked, list);
		// Deleting after the rebind must remove only the ticked row, leaving two in both the list
		// and the table.
		BaseActivity.deleteText.performClick();
		idle();

		assertEquals(2, list.getCount());
		assertEquals(0, DatabaseUtils.queryNumEntries(G.database, "topup", "cell_phone=?", new String[] {"09120000002"}));
		assertEquals(2, rows("topup"));
	}

	@Test
	public void aReusedPackageRowKeepsTheIrancellColourOnlyForIrancellPackages() {
		G.database.execSQL("DELETE FROM internet_package");
		for (String name : new String[] {"ایرانسل روزانه-1", "همراه اول روزانه-1"}) {
			ContentValues row = new ContentValues();
			row.put("status", "100");
			row.put("package_id", "101;11");
			row.put("package_name", name);
			row.put("amount", "21800");
			row.put("cell_phone", "09351234567");
			row.put("isOffline", "0");
			G.database.insert("internet_package", null, row);
		}
		Activity screen = Robolectric.buildActivity(ListInternetPackageActivity.class).setup().get();
		idle();
		ListView list = (ListView) screen.findViewById(R.id.ListView);
		// The first-inserted row, the Irancell package, is shown at child 1.
		View irancell = list.getChildAt(1);
		// The Irancell row has an operator image background set.
		assertNotNull(irancell.findViewById(R.id.ImageOperator).getBackground());
		// Rebinding its view to position 0, the other operator's package, must clear that
		// background rather than keep it from the previous row.
		list.getAdapter().getView(0, irancell, list);
		assertNull(irancell.findViewById(R.id.ImageOperator).getBackground());
	}

	/** After an untick the next bound row resets pendingIds, so a later untick finds no id (was a crash). */
	@Test
	public void untickingTwoMarkedPinsAcrossAScrollKeepsBoth() {
		// Twelve pins, pin10 to pin21, all with one date.
		for (int i = 10; i < 22; i++)
			pin("CC-MCI-10000", "pin" + i, "1400/01/01");
		Activity screen = Robolectric.buildActivity(ListPinActivity.class).setup().get();
		idle();
		BaseActivity.trashIcon.performClick();
		idle();
		// Every row is marked for deletion.
		BaseActivity.markAllText.performClick();
		idle();
		ListView list = (ListView) screen.findViewById(R.id.ListView);
		// Unticks position 0. The final assertion expects this row to be pin21, so equal dates
		// list the later insert first.
		list.getChildAt(0).findViewById(R.id.chkDelete).performClick();
		// Scrolls so position 1 is the first visible row.
		list.setSelection(1);
		idle();
		// Turns adapter position 2 into a child index: with first visible position 1 it is child
		// 1. This row, pin19, is unticked after the rebind that the scroll caused.
		list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.chkDelete).performClick();
		BaseActivity.deleteText.performClick();

		// Both unticked pins must still be stored after the rest are deleted.
		assertEquals(2, DatabaseUtils.queryNumEntries(G.database, "pin", "pin IN (?, ?)", new String[] {"pin21", "pin19"}));
	}
}

/*
 * Checks how a USSD top-up is handed to PermissionsResultActivity when CALL_PHONE and RECEIVE_SMS
 * are missing. handOff drives PaymentHelper's USSD top-up to its notice, builds the activity from
 * the Intent the notice starts and confirms which permissions it requests. Each test then feeds
 * onRequestPermissionsResult a grant, a denial or empty arrays. It checks the dial Intent, the
 * toast and that the activity finishes.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brineno.app.charge.G;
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

/** The permission hand-off of a USSD top-up: asked, then dialled once granted; refused, said and closed. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsResultActivityTest {
	/**
	 * The permissions in the order the activity must request them; assertArrayEquals compares them
	 * in order.
	 */
	private static final String[] CALL_AND_SMS = {Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS};

	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Fixes the USSD code so the dial string's prefix can be asserted.
		G.ussdCode = "788";
		// A plain, set-up Activity goes into G.currentActivity, and earlier started Intents are
		// cleared. This way getNextStartedActivity in handOff returns the notice's Intent.
		G.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(app).clearNextStartedActivities();
	}

	/** A USSD top-up (number in Persian digits) without the permissions: its notice hands the order to PermissionsResultActivity, which asks for them. */
	private PermissionsResultActivity handOff() {
		// Operator MTN and amount 10000 go to the USSD top-up, which shows a notice instead of
		// dialling while the permissions are missing.
		new PaymentHelper.UssdPurchase().topUpUssd("\u06f0\u06f9\u06f3\u06f5\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7", "MTN", "10000");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		// The service extra names the pending order the activity carries, here a top-up.
		assertEquals("topup", next.getStringExtra("service"));
		PermissionsResultActivity activity = Robolectric.buildActivity(PermissionsResultActivity.class, next).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(CALL_AND_SMS, request.requestedPermissions);
		// Cleared again so the tests see only what the permission result starts.
		shadowOf(app).clearNextStartedActivities();
		return activity;
	}

	@Test
	public void grantedDialsPendingTopUp() {
		PermissionsResultActivity activity = handOff();
		// The grant is applied to the application as well as being passed in the result array.
		shadowOf(app).grantPermissions(CALL_AND_SMS);
		// Request code 100, with both entries granted.
		activity.onRequestPermissionsResult(100, CALL_AND_SMS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertTrue(call.getDataString(), call.getDataString().startsWith("tel:*788*97*"));
		// The prefix uses the code set in setUp. The suffix ends with the number, the amount field
		// and *1, with # encoded as %23.
		assertTrue(call.getDataString(), call.getDataString().endsWith("09351234567*100000*1%23"));
		assertEquals(app.getString(R.string.access_allowed), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedSaysSoAndCloses() {
		PermissionsResultActivity activity = handOff();
		// Both denied: nothing is dialled, access_denied is shown and the activity finishes.
		activity.onRequestPermissionsResult(100, CALL_AND_SMS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());

		// an interrupted request delivers empty arrays: a denial too
		activity = handOff();
		// Resets toasts so the assertion below can only match a toast from this second result, not
		// the one left by the first denial.
		ShadowToast.reset();
		activity.onRequestPermissionsResult(100, new String[0], new int[0]);
		assertEquals(app.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}

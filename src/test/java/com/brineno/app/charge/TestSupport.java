package com.brineno.app.charge;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Steps the tests share: storage granted and opened, a saved user, waiting for the main looper. */
public final class TestSupport {
	private TestSupport() {
	}

	public static void storage() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		G.initStorage(app);
		G.openDatabase();
	}

	public static void user(String phone, String email, String operator) {
		G.userPrefs.edit().putString("phone", phone).putString("email", email).putString("operator", operator).commit();
		G.setUserInfoSaved(true);
	}

	/** Runs the main looper until done answers true (Volley answers arrive there), for at most ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs a step whose requests go to a port that refuses them. */
	public static void unreachable(Runnable step) {
		String host = System.getProperty("charge.host");
		System.setProperty("charge.host", "http://127.0.0.1:1");
		try {
			step.run();
		} finally {
			System.setProperty("charge.host", host);
		}
	}

	/** Waits for the next start for a result (plain starts, kept in the same list, carry request code -1) and takes it. */
	public static ShadowActivity.IntentForResult startedForResult(Activity activity) throws InterruptedException {
		ShadowActivity shadow = shadowOf(activity);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null && shadow.peekNextStartedActivityForResult().requestCode >= 0);
		return shadow.getNextStartedActivityForResult();
	}
}

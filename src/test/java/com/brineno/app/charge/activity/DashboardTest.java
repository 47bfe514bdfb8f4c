/*
 * Covers the start path from UserInfoActivity to DashboardActivity, and the update check that runs
 * once a dashboard is built. The stub's update answer is shared by every test, so a test that
 * needs another answer sets it first, and tearDown puts back plain success. setUp opens storage
 * and clears G.isLoading and the disable preferences, so a block written by one test does not
 * carry into the next.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;

import ir.aftabcharge.app.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ChargeServer;

/** The start path: first-run phone, the dashboard's tiles and drawer, About, and the update check. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Before
	public void setUp() {
		TestSupport.storage();
		G.isLoading = false;
		G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).edit().clear().commit();
	}

	@After
	public void tearDown() {
		// "Success" with 1, 1 and no message is what the other tests expect; resetting it after
		// each test keeps an answer from one test out of the next, even if that test fails midway.
		ChargeServer.start().setUpdateAnswer("Success", 1, 1, "");
	}

	@Test
	public void firstRunRefusesBadPhoneThenSavesAndOpensDashboard() {
		// Clearing the user preferences makes this a first run with no saved user.
		G.userPrefs.edit().clear().commit();
		// A SIM whose name is blank: the operator is guessed from the number's prefix.
		shadowOf((TelephonyManager) G.appContext.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperatorName("");
		UserInfoActivity setup = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		EditText phone = setup.findViewById(R.id.editPhone);

		// Seven digits is too short, so the save is refused with a toast, nothing is saved and no
		// screen is started.
		phone.setText("0912123");
		setup.findViewById(R.id.layoutSave).performClick();
		assertEquals("شماره موبایل را صحیح وارد نکرده اید.", ShadowToast.getTextOfLatestToast());
		assertFalse(G.isUserInfoSaved());
		assertNull(shadowOf(setup).getNextStartedActivity());

		// A full eleven-digit number is accepted, and because the SIM name is blank, the operator
		// written to select_operator is the one its 0935 prefix points to.
		phone.setText("09351234567");
		setup.findViewById(R.id.layoutSave).performClick();
		assertTrue(G.isUserInfoSaved());
		assertEquals("09351234567", G.userPrefs.getString("phone", null));
		assertEquals("ایرانسل", setup.getSharedPreferences("select_operator", Context.MODE_PRIVATE).getString("operator", null));
		Intent next = shadowOf(setup).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
		assertNotNull(dashboard.findViewById(R.id.drawerLayout));
	}

	@Test
	public void tileAndDrawerOpenTheirScreens() {
		TestSupport.user("09121234567", "", "");
		DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

		dashboard.findViewById(R.id.ChargePin).performClick();
		// The tile starts its screen directly; only the target of the started intent is checked.
		assertEquals(PinActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

		dashboard.findViewById(R.id.btnAboutUs).performClick();
		Intent about = shadowOf(dashboard).getNextStartedActivity();
		// The About screen is built from the intent that the drawer button started.
		AboutUsActivity aboutUs = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
		assertEquals(G.appName, ((TextView) aboutUs.findViewById(R.id.txtAboutUsLink)).getText().toString());
		// Only the suffix is compared, so any label before the version number does not matter.
		assertTrue(((TextView) aboutUs.findViewById(R.id.txtAboutVersion)).getText().toString().endsWith("1.0"));
	}

	@Test
	public void newerVersionOffersUpdateAndUnsignedDownloadIsRefused() throws Exception {
		// The answer names version 2, which the dashboard offers as an update; the download is
		// later expected at storagePath + "2.apk".
		ChargeServer.start().setUpdateAnswer("Success", 2, 1, "");
		TestSupport.user("09121234567", "", "");
		Robolectric.buildActivity(DashboardActivity.class).setup();
		// The update check answers through the network queue, so the alert can only be read after
		// waiting.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		assertEquals(G.appContext.getString(R.string.downloadText), shadowOf(update).getMessage().toString());
		// The offer keeps its negative button visible.
		assertEquals(View.VISIBLE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download runs in the background; the unknown_error toast shows that it finished and
		// the file was refused.
		TestSupport.waitFor(() -> G.appContext.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
		// Downloaded in full (the dialog closes only then), but the stand-in's apk is not signed like
		// the app, so installApk deletes it instead of installing.
		Dialog downloader = ShadowDialog.getLatestDialog();
		// Progress at 100 shows that the file arrived in full before it was refused.
		assertEquals(100, ((ProgressBar) downloader.findViewById(R.id.downlloaderDialog_Progress)).getProgress());
		assertFalse(downloader.isShowing());
		assertEquals(G.appContext.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
		// After the refusal no install screen is started.
		assertNull(shadowOf(G.currentActivity).getNextStartedActivity());
		// The refused file is deleted, not left in storage.
		assertFalse(new File(G.storagePath + "2.apk").exists());
	}

	@Test
	public void errorAnswerBlocksUntilSuccess() throws Exception {
		// An "Error" status with a message makes the dashboard show a blocking dialog carrying
		// that message.
		ChargeServer.start().setUpdateAnswer("Error", 1, 1, "این نسخه غیرفعال است.");
		TestSupport.user("09121234567", "", "");
		Robolectric.buildActivity(DashboardActivity.class).setup();
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		Dialog block = ShadowDialog.getLatestDialog();
		assertTrue(block.isShowing());
		assertEquals("این نسخه غیرفعال است.", ((TextView) block.findViewById(R.id.txtDescription)).getText().toString());

		ChargeServer.start().setUpdateAnswer("Success", 1, 1, "");
		// isLoading is static, so it is cleared to stop the second dashboard from being treated as
		// still loading.
		G.isLoading = false;
		// Forgets the dialogs shown so far, so a null latest dialog below means the new dashboard
		// showed none.
		ShadowDialog.reset();
		DashboardActivity again = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		// getBoolean defaults to true here, so the wait ends only once a false disable flag has
		// been written after the success answer.
		TestSupport.waitFor(() -> !again.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).getBoolean("disable", true));
		assertNull(ShadowDialog.getLatestDialog());
	}
}

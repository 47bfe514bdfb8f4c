/*
 * Resolves the launcher activity from the package manager, creates it on a clean install and
 * checks that it starts UserInfoActivity without a "move" extra. The first-run screen is then
 * fully set up, measured and laid out at 720 by 720 by 1280, drawn into a bitmap that is written
 * as a PNG, and its visible texts are printed to standard output.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brineno.app.charge.activity.UserInfoActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.ChargeServer;

/** The start: the launcher's intent on a clean install opens the first-run screen. Saves target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
	/**
	 * Started once for the class before the launch.
	 */
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void cleanInstallOpensFirstRunScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher is looked up from the manifest rather than named, so the test follows
		// whichever activity is declared as launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
		// The dashboard finishes in onCreate on a first run, so (as on a device) it is not resumed.
		Activity dashboard = Robolectric.buildActivity(launcher, launch).create().get();

		Intent next = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(next.hasExtra("move"));

		// setup runs the activity through create, start and resume.
		Activity firstRun = Robolectric.buildActivity(UserInfoActivity.class, next).setup().get();
		View root = firstRun.getWindow().getDecorView();
		// An exact measure and layout gives the decor view the same fixed bounds as the bitmap it
		// is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// NATIVE graphics mode makes this draw produce real pixels.
		root.draw(new Canvas(picture));
		// The path is relative to the working directory; mkdirs creates target when it is missing.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		printTexts(root);
	}

	/**
	 * Walks the visible views depth-first and prints the text of every TextView whose text is not
	 * empty; a view that is not VISIBLE is skipped with its whole subtree.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("screen: " + ((TextView) view).getText());
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
	}
}

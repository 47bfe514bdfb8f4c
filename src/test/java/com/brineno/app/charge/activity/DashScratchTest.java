package com.brineno.app.charge.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.support.v4.widget.DrawerLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.TestSupport;

import ir.aftabcharge.app.R;

import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.ChargeServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashScratchTest {
	@BeforeClass
	public static void server() { ChargeServer.start(); }

	static void pic(View root, String name) throws Exception {
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("/tmp/dash-" + name + ".png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}

	@Test
	public void all() throws Exception {
		TestSupport.storage();
		G.isLoading = false;
		TestSupport.user("09121234567", "", "");
		ContentValues v = new ContentValues(); v.put("title", "t"); v.put("content", "c"); v.put("is_read", "0"); v.put("date", "1403/1/1");
		G.database.insert("news", null, v); G.database.insert("news", null, v);
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		TestSupport.waitFor(() -> false == true && false);
		TextView badge = d.findViewById(R.id.txtNewsCount);
		System.out.println("badge " + badge.getVisibility() + " " + badge.getText());
		System.out.println("share " + d.findViewById(R.id.ButtonShareApp).getVisibility());
		pic(d.getWindow().getDecorView(), "main");
		DrawerLayout dl = d.findViewById(R.id.drawerLayout);
		BaseActivity.logoLayout.performClick();
		for (int i = 0; i < 40; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
		System.out.println("drawer open " + dl.isDrawerOpen(Gravity.RIGHT) + " visible " + dl.isDrawerVisible(Gravity.RIGHT));
		pic(d.getWindow().getDecorView(), "drawer");
		BaseActivity.logoLayout.performClick();
		for (int i = 0; i < 40; i++) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); }
		System.out.println("drawer open " + dl.isDrawerOpen(Gravity.RIGHT) + " visible " + dl.isDrawerVisible(Gravity.RIGHT));

		d.findViewById(R.id.ButtonChargePhone).performClick();
		Dialog op = ShadowDialog.getLatestDialog();
		System.out.println("op dialog " + op.isShowing());
		pic(op.getWindow().getDecorView(), "op");
		shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		op.findViewById(R.id.layoutMTN).performClick();
		Intent call = shadowOf(d).getNextStartedActivity();
		System.out.println("dial " + call.getAction() + " " + call.getData());

		d.findViewById(R.id.ButtonSupport).performClick();
		call = shadowOf(d).getNextStartedActivity();
		System.out.println("support " + call.getAction() + " " + call.getData());
		shadowOf(d.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
		d.findViewById(R.id.ButtonSupport).performClick();
		Dialog sup = ShadowDialog.getLatestDialog();
		System.out.println("support dialog " + sup.isShowing() + " " + ((TextView) sup.findViewById(R.id.txtDescription)).getText());
		pic(sup.getWindow().getDecorView(), "support");
		sup.findViewById(R.id.btnUnderstand).performClick();
		System.out.println("perm " + shadowOf(d.getApplication()).getNextStartedActivity());

		d.findViewById(R.id.ButtonShareApp).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("share " + shadowOf(d).getNextStartedActivity() + " toast " + ShadowToast.getTextOfLatestToast());

		d.findViewById(R.id.ButtonNews).performClick();
		System.out.println("news " + shadowOf(d).getNextStartedActivity());
		d.findViewById(R.id.ButtonFrequentlyQuestions).performClick();
		System.out.println("faq " + shadowOf(d).getNextStartedActivity());
		for (int id : new int[]{R.id.ChargeTopUp, R.id.PayBill, R.id.GiftCard, R.id.AntiVirus, R.id.Reports, R.id.OperatorsServices, R.id.InternetPackages}) {
			d.findViewById(id).performClick();
			System.out.println("tile " + shadowOf(d).getNextStartedActivity());
		}
		d.findViewById(R.id.ButtonUserInfo).performClick();
		Intent settings = shadowOf(d).getNextStartedActivity();
		UserInfoActivity u = Robolectric.buildActivity(UserInfoActivity.class, settings).setup().get();
		System.out.println("settings spinner " + ((Spinner) u.findViewById(R.id.spinOperators)).getSelectedItem());
		pic(u.getWindow().getDecorView(), "settings");
		u.findViewById(R.id.imgInformation).performClick();
		System.out.println("info " + ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtDescription)).getText());

		AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		pic(a.getWindow().getDecorView(), "about");
	}

	@Test
	@Config(qualifiers = "land")
	public void land() throws Exception {
		TestSupport.storage();
		G.isLoading = true;
		TestSupport.user("09121234567", "", "");
		DashboardActivity d = Robolectric.buildActivity(DashboardActivity.class).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("land ok");
	}
}

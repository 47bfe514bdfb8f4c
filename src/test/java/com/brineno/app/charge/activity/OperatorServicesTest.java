package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ir.aftabcharge.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.ChargeServer;

/** Operator services: an operator's groups, a group's guide and services, a tap without CALL_PHONE. */
@RunWith(RobolectricTestRunner.class)
public class OperatorServicesTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	private static ListView list(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		return (ListView) activity.findViewById(R.id.lstServices);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void operatorGroupsAndGroupServicesAreListedFromJson() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, OperatorsActivity.class).putExtra("activity_name", app.getString(R.string.operator_services));
		OperatorsActivity operators = Robolectric.buildActivity(OperatorsActivity.class, start).setup().get();
		operators.findViewById(R.id.btnMci).performClick();

		ListView groups = list(Robolectric.buildActivity(OperatorsServicesActivity.class, shadowOf(operators).getNextStartedActivity()).setup().get());
		assertEquals(2, groups.getCount());
		assertEquals("خدمات سیم کارت اعتباری", text(groups.getChildAt(0), R.id.txtServiceKind));
		groups.getChildAt(1).findViewById(R.id.layoutContent).performClick();

		ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView services = list(details);
		assertEquals(2, services.getCount());
		View header = services.getChildAt(0);
		assertEquals("راهنما", text(header, R.id.txtHeader));
		header.findViewById(R.id.layoutTitle).performClick();
		assertEquals(View.VISIBLE, header.findViewById(R.id.layoutGuide).getVisibility());
		assertEquals("مرکز ارتباط با مشتریان", text(services.getChildAt(1), R.id.txtServiceName));
		assertEquals("9990", text(services.getChildAt(1), R.id.txtServiceCode));

		services.getChildAt(1).findViewById(R.id.layoutContent).performClick();
		Dialog explain = ShadowDialog.getLatestDialog();
		explain.findViewById(R.id.btnUnderstand).performClick();
		Intent permission = shadowOf(app).getNextStartedActivity();
		assertEquals(PermissionsResultActivity.class.getName(), permission.getComponent().getClassName());
		assertEquals("operatorsServices", permission.getStringExtra("service"));
		assertEquals("9990", permission.getStringExtra("operator"));
	}
}

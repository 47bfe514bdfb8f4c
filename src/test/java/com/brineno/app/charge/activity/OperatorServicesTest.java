/*
 * Walks the operator services flow from the operator picker through the service groups and a
 * group's detail screen to a package group's dialog, ending with dialling a package code. Each
 * screen is built from the Intent the previous one started. List rows are read only after an
 * explicit measure and layout. The last step taps a package once without CALL_PHONE, which hands
 * the code to PermissionsResultActivity, and once with it, which dials.
 */
package com.brineno.app.charge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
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

/** Operator services: an operator's groups, a group's guide and package groups, a package group's dialog, a tap with and without CALL_PHONE. */
@RunWith(RobolectricTestRunner.class)
public class OperatorServicesTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	private static ListView list(View root) {
		// Measures and lays the root out at 720 by 1280 so the ListView creates its child views.
		// Without a layout pass getChildAt has no rows to return, and only rows that fit this
		// height can be read.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		return (ListView) root.findViewById(R.id.lstServices);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void operatorGroupsPackageGroupsAndPackagesAreListedFromJson() {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, OperatorsActivity.class).putExtra("activity_name", app.getString(R.string.operator_services));
		OperatorsActivity operators = Robolectric.buildActivity(OperatorsActivity.class, start).setup().get();
		operators.findViewById(R.id.btnMci).performClick();

		// Clicking btnMci on the picker starts the services screen; its Intent is taken from the
		// picker's shadow and used to build it.
		OperatorsServicesActivity servicesActivity = Robolectric.buildActivity(OperatorsServicesActivity.class, shadowOf(operators).getNextStartedActivity()).setup().get();
		ListView groups = list(servicesActivity.getWindow().getDecorView());
		// Three service groups are expected, with the internet packages group at index 2.
		assertEquals(3, groups.getCount());
		assertEquals("خدمات سیم کارت اعتباری", text(groups.getChildAt(0), R.id.txtServiceKind));
		assertEquals("بسته های اینترنت", text(groups.getChildAt(2), R.id.txtServiceKind));
		groups.getChildAt(2).findViewById(R.id.layoutContent).performClick();

		// The internet-packages group: its guide, then one row per package group, named without a code.
		ServiceDetailsActivity details = Robolectric.buildActivity(ServiceDetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// The detail screen's Intent came from the application's shadow, not the activity's.
		// Idling runs posted work so the guide and package-group rows are in place before the
		// layout below.
		shadowOf(Looper.getMainLooper()).idle();
		ListView packageGroups = list(details.getWindow().getDecorView());
		// Three rows: the guide header at child 0, then the package groups.
		assertEquals(3, packageGroups.getCount());
		View header = packageGroups.getChildAt(0);
		assertEquals("راهنما", text(header, R.id.txtHeader));
		header.findViewById(R.id.layoutTitle).performClick();
		// Clicking the header's title expands layoutGuide, which holds the guide's WebView.
		assertEquals(View.VISIBLE, header.findViewById(R.id.layoutGuide).getVisibility());
		// the guide's page is loaded whole: a "#" in its style must not start a fragment
		String guide = shadowOf((WebView) header.findViewById(R.id.webViewGuide)).getLastLoadDataWithBaseURL().data;
		// startsWith and endsWith together prove the whole page reached loadDataWithBaseURL, up to
		// its closing div, body and html tags.
		assertTrue(guide, guide.startsWith("<html") && guide.endsWith("</div></body></html>"));
		assertEquals("بسته های نوترینو آلفا+ یک روزه", text(packageGroups.getChildAt(1), R.id.txtServiceName));
		// Package-group rows show an empty code field; only package rows carry a code.
		assertEquals("", text(packageGroups.getChildAt(1), R.id.txtServiceCode));
		packageGroups.getChildAt(1).findViewById(R.id.layoutContent).performClick();

		// A package group opens the dialog mode, which lists its packages over the current screen.
		Intent group = shadowOf(details).getNextStartedActivity();
		// The next Intent selects dialog mode through its activityName extra.
		assertEquals("dialog", group.getStringExtra("activityName"));
		// Only create() is run. The packages appear in insertNumberDialog, so the test reads them
		// from that dialog's window rather than the activity's layout.
		ServiceDetailsActivity dialogMode = Robolectric.buildActivity(ServiceDetailsActivity.class, group).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = dialogMode.insertNumberDialog;
		// The dialog's title repeats the chosen package group's name.
		assertEquals("بسته های نوترینو آلفا+ یک روزه", text(dialog.getWindow().getDecorView(), R.id.txtFillBlank));
		ListView packages = list(dialog.getWindow().getDecorView());
		assertEquals(3, packages.getCount());
		// The first package sits at child 1 and carries the USSD code that is dialled later.
		View firstPackage = packages.getChildAt(1);
		assertEquals("*100*1*1*1#", text(firstPackage, R.id.txtServiceCode));

		// Without CALL_PHONE a tap explains and hands the code on; with it the code is dialled.
		firstPackage.findViewById(R.id.layoutContent).performClick();
		// btnUnderstand on the notice starts PermissionsResultActivity, with the service name and
		// the code in its extras.
		ShadowDialog.getLatestDialog().findViewById(R.id.btnUnderstand).performClick();
		Intent permission = shadowOf(app).getNextStartedActivity();
		assertEquals(PermissionsResultActivity.class.getName(), permission.getComponent().getClassName());
		assertEquals("operatorsServices", permission.getStringExtra("service"));
		assertEquals("*100*1*1*1#", permission.getStringExtra("operator"));
		// After the grant, the same tap skips the notice and starts an ACTION_CALL. The code's #
		// is encoded as %23 in the tel: URI.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		firstPackage.findViewById(R.id.layoutContent).performClick();
		// The call Intent is read from the detail screen's shadow, not from the dialog-mode
		// activity.
		Intent call = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:*100*1*1*1%23", call.getDataString());
	}
}

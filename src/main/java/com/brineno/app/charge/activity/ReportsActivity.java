/*
 * Shows a menu of purchase report lists, where each row opens the matching list activity. When
 * write storage permission is not granted, the menu is hidden and an access-denied panel is shown
 * instead. Its button opens an explanation dialog, which then starts PermissionsResultActivity
 * tagged "report".
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;

import ir.aftabcharge.app.R;

public class ReportsActivity extends BaseActivity implements View.OnClickListener {

	LinearLayout topUpReportLayout, pinReportLayout, billReportLayout, giftCardReportLayout, antiVirusReportLayout, internetPackageReportLayout, accessDeniedLayout;
	Button allowAccessButton;
	ScrollView reportsScroll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports);

		setupActionBar();

		// The blocking dialog is shown when the disable flag is set, but setup continues after it.
		SharedPreferences prefs = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
		boolean disabled = prefs.getBoolean("disable", false);
		String message = prefs.getString("error_message", "");
		if (disabled) {
			showBlockingDialog(message);
		}

		logoText.setText(G.appContext.getString(R.string.reports));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);

		logoLayout.setOnClickListener(this);

		topUpReportLayout = (LinearLayout) findViewById(R.id.ReportChargeTopUp);
		pinReportLayout = (LinearLayout) findViewById(R.id.ReportChargePin);
		billReportLayout = (LinearLayout) findViewById(R.id.ReportPayBill);
		giftCardReportLayout = (LinearLayout) findViewById(R.id.ReportGiftCard);
		antiVirusReportLayout = (LinearLayout) findViewById(R.id.ReportAntiVirus);
		internetPackageReportLayout = (LinearLayout) findViewById(R.id.ReportInternetPackage);
		accessDeniedLayout = (LinearLayout) findViewById(R.id.layoutAccessDenied);
		reportsScroll = (ScrollView) findViewById(R.id.scrollReports);
		allowAccessButton = (Button) findViewById(R.id.btnAllowAccess);

		topUpReportLayout.setOnClickListener(this);
		pinReportLayout.setOnClickListener(this);
		billReportLayout.setOnClickListener(this);
		giftCardReportLayout.setOnClickListener(this);
		antiVirusReportLayout.setOnClickListener(this);
		internetPackageReportLayout.setOnClickListener(this);
		// With permission granted, this listener stays; the button id matches no report branch, so
		// a click only vibrates.
		allowAccessButton.setOnClickListener(this);

		// Without storage access the reports are hidden and the user is asked to grant it
		if (G.appContext.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.i("LOG", "Access Was Denied By User In Reports");
			reportsScroll.setVisibility(View.GONE);
			accessDeniedLayout.setVisibility(View.VISIBLE);
			// A view holds one click listener, so this replaces the activity listener set above.
			allowAccessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is built on G.currentActivity and re-created on every button
					// press.
					final Dialog myDialog = new Dialog(G.currentActivity);
					myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					myDialog.setContentView(R.layout.dialog_need_permission);
					myDialog.setCanceledOnTouchOutside(true);
					myDialog.show();
					TextView descriptionText = (TextView) myDialog.findViewById(R.id.txtDescription);
					Button btnUnserstandButton = (Button) myDialog.findViewById(R.id.btnUnderstand);
					descriptionText.setText(G.resources.getString(R.string.access_attention));
					btnUnserstandButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							myDialog.dismiss();
							// The intent carries "report" as its "service" extra and is started
							// through G.currentActivity with FLAG_ACTIVITY_NEW_TASK.
							Intent i = new Intent(G.appContext, PermissionsResultActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("service", "report");
							G.currentActivity.startActivity(i);
						}
					});
				}
			});
		}
	}

	/**
	 * Every click vibrates for 30 ms before dispatch. Each report row opens its own list activity,
	 * and the logo closes this screen.
	 */
	@Override
	public void onClick(View v) {

		((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);

		if (v.getId() == R.id.actionbarLogo)
			finish();

		if (v.getId() == R.id.ReportChargeTopUp) {
			Intent i = new Intent(this, ListTopUpActivity.class);
			startActivity(i);
		}

		if (v.getId() == R.id.ReportChargePin) {
			Intent i = new Intent(this, ListPinActivity.class);
			startActivity(i);
		}

		if (v.getId() == R.id.ReportPayBill) {
			Intent i = new Intent(this, ListBillActivity.class);
			startActivity(i);
		}

		if (v.getId() == R.id.ReportGiftCard) {
			Intent i = new Intent(this, ListGiftCardActivity.class);
			startActivity(i);
		}

		if (v.getId() == R.id.ReportAntiVirus) {
			Intent i = new Intent(this, ListAntiVirusActivity.class);
			startActivity(i);
		}

		if (v.getId() == R.id.ReportInternetPackage) {
			Intent i = new Intent(this, ListInternetPackageActivity.class);
			startActivity(i);
		}
	}
}

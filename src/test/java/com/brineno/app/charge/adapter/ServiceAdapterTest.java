/*
 * Opens ServiceDetailsActivity with one service, given as a JSON map of name to USSD code. It lays
 * out the window at a fixed size so the list builds its rows, then taps the first row and checks
 * the call intent that is started.
 */
package com.brineno.app.charge.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brineno.app.charge.activity.ServiceDetailsActivity;

import ir.aftabcharge.app.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.ChargeServer;

/** An operator's service list: tapping a USSD service dials its code with '#' sent as %23. */
@RunWith(RobolectricTestRunner.class)
public class ServiceAdapterTest {
	@BeforeClass
	public static void server() {
		ChargeServer.start();
	}

	@Test
	public void tapOnUssdServiceDialsEncodedCode() {
		// Granting CALL_PHONE up front lets the tap reach the call intent.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ServiceDetailsActivity.class)
				.putExtra("operatorName", "mci")
				.putExtra("title", "MCI")
				.putExtra("values", "{\"balance\":\"*140*11#\"}");
		ServiceDetailsActivity activity = Robolectric.buildActivity(ServiceDetailsActivity.class, open).setup().get();
		View root = activity.getWindow().getDecorView();
		// ListView creates child rows only after measure and layout; without these steps
		// getChildAt(0) would be null.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);

		ListView services = (ListView) activity.findViewById(R.id.lstServices);
		services.getChildAt(0).findViewById(R.id.layoutContent).performClick();

		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The '*' characters stay as they are, while '#' must reach the dialer as %23.
		assertEquals("tel:*140*11%23", call.getDataString());
	}
}

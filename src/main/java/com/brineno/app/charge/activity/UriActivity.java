/*
 * Handles a purchase deep link whose data query parameter carries Base64-encoded JSON. onCreate
 * checks the link against the scheme prefix from resources and passes matching links to
 * handleBase64Purchase. That method decodes the JSON and copies status, type and errorMessage into
 * DialogManager's static fields. An offline result is shown here as a pending intent or result
 * dialog; otherwise a DialogActivity intent is stored in G.pendingIntent and DialogActivity is
 * started.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.brineno.app.charge.G;
import com.brineno.app.charge.network.DialogManager;

import ir.aftabcharge.app.R;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class UriActivity extends Activity {

	Uri uri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			uri = getIntent().getData();
			Log.i("LOG", "uri is: " + uri);
			String base64SchemaUrl = getString(R.string.schemaPrefix) + "://purchase/?data=";

			if (uri.toString().startsWith(base64SchemaUrl)) {
				handleBase64Purchase();
				G.logDebug("matched");
			} else {
				G.logDebug("not matched !");
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("LOG", "exception in uri activity ---> " + e);
		}
	}

	private void handleBase64Purchase() {
		Log.i("LOG", "handle base64 purchase");
		try {
			String encodedJson = uri.getQueryParameter("data");

			// Trailing padding is removed by keeping the text before the first "="; for example,
			// "abcd==" becomes "abcd".
			if (encodedJson.endsWith("=")) {
				String[] splited = encodedJson.split("=");
				encodedJson = splited[0];
			}

			byte[] jsonBytes = Base64.decode(encodedJson, Base64.DEFAULT);
			String jsonStr = new String(jsonBytes, "UTF-8");
			final JSONObject json = new JSONObject(jsonStr);
			G.logDebug("json is: " + json.toString());

			String status = "";
			String type = "";
			String errorMessage = "";

			// Status, type and errorMessage are resolved the same way as in ResultsActivity's
			// verify response.
			if (json.has("status")) {
				status = json.optString("status");
			} else if (json.has("Status")) {
				status = json.optString("Status");
			}

			type = json.optString("Type", "unknown");
			if (type.equals("unknown") && json.has("products")) {
				type = json.getJSONObject("products").getString("type");
			}

			errorMessage = json.optString("errorMessage", "unknown");

			DialogManager.transaction = json;
			DialogManager.type = type;
			DialogManager.status = status;
			DialogManager.errorMessage = errorMessage;

			// Only an explicit isOffline true shows the result in this activity; a missing flag
			// counts as false.
			if (json.optBoolean("isOffline", false)) {
				if (android.os.Build.VERSION.SDK_INT >= 11) {
					setFinishOnTouchOutside(true);
				}

				G.logDebug("has Dialog " + DialogManager.isComplete());
				// A stored pending intent wins over the dialog and is cleared after use.
				if (G.pendingIntent != null) {
					startActivity(G.pendingIntent);
					G.pendingIntent = null;
				} else {
					if (DialogManager.isComplete()) {
						Dialog resultDialog = DialogManager.createDialog(this);
						resultDialog.show();

						if (resultDialog != null) {
							// Dismissing the result dialog finishes this activity.
							resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									UriActivity.this.finish();
								}
							});
						}
					}
				}
			} else {
				// The stored NEW_TASK intent is kept for whichever screen next checks
				// G.pendingIntent, while a separate plain intent opens DialogActivity now.
				G.pendingIntent = new Intent(G.appContext, DialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				if (G.pendingIntent != null) {
					Intent i = new Intent(G.appContext, DialogActivity.class);
					startActivity(i);
				}

				this.finish();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			Log.i("LOG", "uri exception is: ", ex);
		}
	}
}

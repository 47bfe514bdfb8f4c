/*
 * Runs a card payment for an order and verifies it with the server. On resume it reads a token and
 * an order hash from the launching intent. It starts PaymentInitiator with that token and a random
 * order ID. The activity result decides what follows: result code 1 posts a verify request for the
 * order hash, copies fields of the JSON response into DialogManager's static fields, then launches
 * G.pendingIntent or shows DialogManager's result dialog. The other handled codes log their extras
 * and finish. waitDialog is shown before the request and dismissed in each callback path.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import app.evrivex.pecco.com.pecpayment.view.PaymentInitiator;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.network.DialogManager;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.ServiceCallback;

import ir.aftabcharge.app.R;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class ResultsActivity extends Activity {

	/**
	 * Built by DialogManager after a complete verify response; dismissing it finishes this
	 * activity.
	 */
	Dialog resultDialog;
	/**
	 * Created by showWaitDialog just before the verify request, and dismissed by the response and
	 * error callbacks.
	 */
	private Dialog waitDialog;
	/**
	 * Both start empty, but extras replace them and can leave either one null when the key is
	 * absent.
	 */
	String token = "", orderHash = "";

	@Override
	protected void onResume() {
		super.onResume();

		// A resume that finds G.currentActivity already pointing here skips the launch, so coming
		// back from the payment screen does not start it again while the field still refers to
		// this activity.
		if (G.currentActivity != this) {

			G.currentActivity = this;

			final Bundle extras = getIntent().getExtras();
			if (extras != null) {
				token = extras.getString("Token");
				orderHash = extras.getString("OrderHash");

				Log.i("LOG", "token received: " + (token != null));
				Log.i("LOG", "orderHash: " + orderHash);
			}

			Random rand = new Random();
			int n = 10000 + rand.nextInt(80001); // Gives n such that 10000 <= n <= 90000

			Intent intent = new Intent(G.currentActivity, PaymentInitiator.class);
			intent.putExtra("Type", "1");
			intent.putExtra("Token", token);

			intent.putExtra("OrderID", n);

			// The request code 1 is never checked in onActivityResult; the result code alone picks
			// the branch.
			G.currentActivity.startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Android delivers null data when the started activity ends without setting a result; here
		// that closes the screen without reading resultCode.
		if (data == null) {
			finish();
		} else {
			Log.i("LOG", "result code: " + resultCode);
			Log.i("LOG", "data: " + data);
			// Only code 1 verifies the payment; codes 2 to 6 just log and finish, and any other
			// code with data leaves the activity open.
			switch (resultCode) {
				case 1:

					Log.i("LOG", "In Merchant Side " + data.getStringExtra("enData") + "\n\n" + data.getStringExtra("message") + "\n" + String.valueOf(data.getIntExtra("status", 0)));

					// This must run before the request is sent, because both callbacks dismiss
					// waitDialog.
					showWaitDialog();

					final String url = "https://chr724.ir/services/v3/EasyCharge/verify/" + orderHash;

					HashMap<String, String> headerData = new HashMap<>();
					headerData.put("X-REQUESTED-WITH", "XMLHttpRequest");

					new HttpRequest(url).setMethod(Request.Method.POST)
							.setPriority((byte) 1)
							.setHeaders(headerData)
							.send(new ServiceCallback() {
								@Override
								public void onResponse(JSONObject data, String response) {
									Log.i("LOG", "pec content response: " + response);
									try {
										JSONObject json = new JSONObject(response);
										Log.i("LOG", "pec json is: " + json.toString());

										// The status key is looked up in lowercase first, then
										// capitalized; if both are missing, status stays empty.
										String status = "";
										String type = "";
										String errorMessage = "";

										if (json.has("status")) {
											status = json.optString("status");
										} else if (json.has("Status")) {
											status = json.optString("Status");
										}

										type = json.optString("Type", "unknown");
										// Falls back to products.type only when Type is absent;
										// getJSONObject and getString throw if products is not an
										// object or has no type, which lands in the catch below.
										if (type.equals("unknown") && json.has("products")) {
											type = json.getJSONObject("products").getString("type");
										}

										errorMessage = json.optString("errorMessage", "unknown");

										// DialogManager.isComplete and createDialog are called
										// after these static fields, so they must be assigned
										// first.
										DialogManager.transaction = json;
										DialogManager.type = type;
										DialogManager.status = status;
										DialogManager.errorMessage = errorMessage;

										if (Build.VERSION.SDK_INT >= 11) {
											setFinishOnTouchOutside(true);
										}

										Log.i("LOG", "has Dialog pec: " + DialogManager.isComplete());

										// A stored pending intent takes priority over the dialog
										// and is cleared after launch, so it fires only once.
										if (G.pendingIntent != null) {
											Log.i("LOG", "if pec ");
											startActivity(G.pendingIntent);
											G.pendingIntent = null;
											waitDialog.dismiss();
										} else {
											Log.i("LOG", "else pec ");
											if (DialogManager.isComplete()) {
												Log.i("LOG", "else if pec ");
												resultDialog = DialogManager.createDialog(ResultsActivity.this);
												resultDialog.show();
												waitDialog.dismiss();

												if (resultDialog != null) {
													// Closing the result dialog also closes this
													// activity.
													resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
														@Override
														public void onDismiss(DialogInterface dialog) {
															ResultsActivity.this.finish();
														}
													});
												}
											}
										}
									} catch (Exception e) {
										// Any parse failure shows a generic error toast and leaves
										// the activity open.
										waitDialog.dismiss();
										Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
									}
								}

								@Override
								public void onError(int statusCode, String errorContent) {
									Log.i("LOG", "error___________________________________________" + errorContent);
									Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
									waitDialog.dismiss();
								}
							});
					break;

				case 2:
					Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n" + String.valueOf(data.getIntExtra("OrderID", 0)));
					finish();
					break;

				case 3:
					Log.i("LOG", "In Merchant Side " + data.getStringExtra("enData") + "\n\n" + data.getStringExtra("message") + "\n" + String.valueOf(data.getIntExtra("status", 0)));
					finish();
					break;

				case 4:
					Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n");
					finish();
					break;

				case 5:
					Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n" + String.valueOf(data.getIntExtra("OrderID", 0)));
					finish();
					break;

				case 6:
					Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n");
					finish();
					break;
			}
		}
	}

	/**
	 * show wait dialog
	 *
	 */
	private void showWaitDialog() {
		// The dialog cannot be cancelled by back or outside touches, so it stays up until a
		// callback dismisses it.
		waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setContentView(R.layout.dialog_wait);

		waitDialog.show();
	}
}

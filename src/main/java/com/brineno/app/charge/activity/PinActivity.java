/*
 * Runs the charge PIN purchase screen. The operator is preselected from the stored phone prefix,
 * the seek bar picks an amount from that operator's price list, and one of the gateways listed in
 * G.paymentGateways is marked as the payment method. On submit the stored phone, email and method
 * are checked and the purchase is handed to a PaymentHelper helper chosen by method. When an
 * activity returns with request code 200 and RESULT_OK, the order is verified over HTTP and
 * DialogManager's static fields are filled before it builds the result dialog.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.network.DialogManager;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.PaymentHelper;
import com.brineno.app.charge.network.ServiceCallback;
import com.brineno.app.charge.customview.MySeekBar;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.aftabcharge.app.R;

public class PinActivity extends BaseActivity implements View.OnClickListener {

	private static String webserviceId;
	String operator, paymentMethod, phoneNumber, email;
	Dialog waitDialog;
	ImageView infoImage;
	private String orderId;
	private DialogManager paymentVerifier;
	ScrollView scrollView;
	MySeekBar amountSeekBar;
	TextView amountTooltip, amountText;
	LinearLayout mtnButton, mciButton, rtlButton, talButton, submitButton, chargeDetailsLayout, zarinpalBankLayout, ussdBankLayout, internetBankLayout, mobileBankLayout;
	final char separatorChar = (char) 50;
	/**
	 * Each array is indexed by seek bar progress, so its length must be the operator's seek bar
	 * max plus one: five entries for MCI and MTN, four for RTL and TAL. The comma separators are
	 * shown as they stand and stripped only when the product code is built.
	 */
	String[] mciAmounts = { "1,000", "2,000", "5,000", "10,000", "20,000" };
	String[] mtnAmounts = { "1,000", "2,000", "5,000", "10,000", "20,000" };
	String[] rtlAmounts = { "2,000", "5,000", "10,000", "20,000" };
	String[] talAmounts = { "2,000", "5,000", "10,000", "20,000" };
	String clientKey = "YOUR_CLIENT_KEY";
	/**
	 * Each operator remembers its own last index, so switching away and back restores the earlier
	 * amount.
	 */
	int mciIndex = 0, mtnIndex = 0, rtlIndex = 0, talIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pin);

		setupActionBar();

		// When the disable flag is set, the blocking dialog shows the stored message, but the rest
		// of the screen is still built.
		SharedPreferences prefs = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
		boolean disabled = prefs.getBoolean("disable", false);
		String message = prefs.getString("error_message", "");
		if (disabled) {
			showBlockingDialog(message);
		}

		webserviceId = getString(R.string.WebserviceID);
		// These fields are read once here; validateInput and the submit branch use these copies,
		// so a preference change made later is not seen.
		phoneNumber = G.userPrefs.getString("phone", "");
		email = G.userPrefs.getString("email", "");

		logoText.setText(G.resources.getString(R.string.charge_pin));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);

		logoLayout.setOnClickListener(this);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

		amountSeekBar = (MySeekBar) findViewById(R.id.SeekBar);
		amountTooltip = (TextView) findViewById(R.id.SeekBarToolTip);
		amountText = (TextView) findViewById(R.id.txtAmount);

		mciButton = (LinearLayout) findViewById(R.id.ButtonMCI);
		mtnButton = (LinearLayout) findViewById(R.id.ButtonMTN);
		rtlButton = (LinearLayout) findViewById(R.id.ButtonRTL);
		talButton = (LinearLayout) findViewById(R.id.ButtonTAL);
		submitButton = (LinearLayout) findViewById(R.id.ButtonSubmit);
		chargeDetailsLayout = (LinearLayout) findViewById(R.id.layoutChargeDetails);
		zarinpalBankLayout = (LinearLayout) findViewById(R.id.BankZarinpal);
		ussdBankLayout = (LinearLayout) findViewById(R.id.BankUSSD);
		internetBankLayout = (LinearLayout) findViewById(R.id.BankInternet);
		mobileBankLayout = (LinearLayout) findViewById(R.id.BankMobile);
		infoImage = (ImageView) findViewById(R.id.imgInformation);

		mciButton.setOnClickListener(this);
		mtnButton.setOnClickListener(this);
		rtlButton.setOnClickListener(this);
		talButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		zarinpalBankLayout.setOnClickListener(this);
		ussdBankLayout.setOnClickListener(this);
		internetBankLayout.setOnClickListener(this);
		mobileBankLayout.setOnClickListener(this);
		infoImage.setOnClickListener(this);

		// Show the layouts of the available gateways; every gateway other than USSD and Mobile uses the internet layout
		try {
			// A gateway named USSD or Mobile maps to the view of the same name, and any other name
			// maps to BankInternet. For example ["Zarinpal","USSD"] shows BankInternet and
			// BankUSSD.
			JSONArray paymentGateways = new JSONArray(G.paymentGateways);
			String pack;
			for (int i = 0; i < paymentGateways.length(); i++) {
				pack = "Bank" + paymentGateways.get(i);
				if (paymentGateways.get(i).equals("USSD") || paymentGateways.get(i).equals("Mobile")) {
					pack = "Bank" + paymentGateways.get(i);
				} else {
					pack = "BankInternet";
				}
				// getIdentifier returns 0 when no view id has that name, and such a gateway is
				// skipped.
				int resId = getResources().getIdentifier(pack, "id", getPackageName());
				if (resId != 0) {
					LinearLayout bank = (LinearLayout) findViewById(resId);
					bank.setVisibility(View.VISIBLE);
					// Only the first gateway is preselected: its two children are swapped and
					// paymentMethod takes the raw gateway name, which can differ from the view it
					// marked.
					if (i == 0) {
						bank.getChildAt(0).setVisibility(View.GONE);
						bank.getChildAt(1).setVisibility(View.VISIBLE);
						paymentMethod = paymentGateways.get(i).toString();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", "JSONException in pin payment gateways: " + e);
		}

		// Preselect the operator from the prefix of the stored phone number
		String phoneNumber = G.userPrefs.getString("phone", "");
		// Order matters: "09321234567" first matches "093" (MTN) and is then overridden by the
		// "0932" check to TAL, and "0921..." becomes MCI and then RTL. Any other prefix stays MCI.
		if (phoneNumber.startsWith("093") || phoneNumber.startsWith("090") || phoneNumber.startsWith("094"))
			operator = "MTN";
		else
			operator = "MCI";
		if (phoneNumber.startsWith("092"))
			operator = "RTL";
		if (phoneNumber.startsWith("0932"))
			operator = "TAL";

		amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}

			// Progress is used directly as the index into the current operator's array and is
			// saved in that operator's index field. The same string goes to both the tooltip and
			// the amount label.
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				String amount = "null";
				if (operator.equals("MCI")) {
					mciIndex = arg1;
					amount = mciAmounts[mciIndex];
				} else if (operator.equals("MTN")) {
					mtnIndex = arg1;
					amount = mtnAmounts[mtnIndex];
				} else if (operator.equals("RTL")) {
					rtlIndex = arg1;
					amount = rtlAmounts[rtlIndex];
				} else if (operator.equals("TAL")) {
					talIndex = arg1;
					amount = talAmounts[talIndex];
				}
				// The tooltip is moved to the thumb's left edge; View.setX exists only from API
				// 11, so older devices leave it in place.
				int x = amountSeekBar.getSeekBarThumb().getBounds().left;
				if (Build.VERSION.SDK_INT >= 11) {
					amountTooltip.setX(x);
				}
				amountTooltip.setText(amount);
				amountText.setText(amount);
			}
		});
		// Applies the preselected operator, setting the seek bar range and restoring that
		// operator's saved amount.
		selectOperator(operator);
		// Hiding these layouts does not clear a paymentMethod already set by the gateway loop.
		if (!G.isEnabled) {
			zarinpalBankLayout.setVisibility(View.GONE);
			internetBankLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * this.operator is assigned first because the progress listener reads it to pick the array.
	 * The maximum equals the last index of the operator's array.
	 */
	private void selectOperator(String operator) {
		this.operator = operator;
		String phoneNumber = G.userPrefs.getString("phone", null);
		String email = G.userPrefs.getString("email", null);
		int resId = 0;
		int maxAmount = 0;
		int defaultAmount = 0;
		String amount = "null";

		if (operator.equals("MCI")) {
			maxAmount = 4;
			resId = R.drawable.button_mci;
			// The saved index is copied into a local before setMax, which can clamp the current
			// progress, for example from 4 to 3 when switching from MCI to RTL.
			defaultAmount = mciIndex;
			amount = mciAmounts[defaultAmount];
		} else if (operator.equals("MTN")) {
			maxAmount = 4;
			resId = R.drawable.button_mtn;
			defaultAmount = mtnIndex;
			amount = mtnAmounts[defaultAmount];
		} else if (operator.equals("RTL")) {
			maxAmount = 3;
			resId = R.drawable.button_rtl;
			defaultAmount = rtlIndex;
			amount = rtlAmounts[defaultAmount];
		} else if (operator.equals("TAL")) {
			maxAmount = 3;
			resId = R.drawable.button_tal;
			defaultAmount = talIndex;
			amount = talAmounts[defaultAmount];
		}
		amountSeekBar.setMax(maxAmount);
		amountSeekBar.setProgress(defaultAmount);
		// Both labels are set here as well as by the listener, so they are correct even when
		// setProgress does not change the value.
		amountText.setText(amount);
		amountTooltip.setText(amount);
		chargeDetailsLayout.setBackgroundResource(resId);
	}

	/**
	 * The checks run in order, and only the first failure shows a toast; the result is true only
	 * when all of them pass.
	 */
	private boolean validateInput() {
		boolean isValidInput = false;

		if (phoneNumber == null || TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
			Toast.makeText(G.appContext, getString(R.string.give_number_for_support), Toast.LENGTH_LONG).show();
		} else if (!phoneNumber.matches("([09]{2})([0-9]{9})")) {
			Toast.makeText(G.appContext, getString(R.string.not_valid_phone_number), Toast.LENGTH_LONG).show();
		} else if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			Toast.makeText(G.appContext, getString(R.string.enter_email_for_support), Toast.LENGTH_LONG).show();
		} else if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
			Toast.makeText(G.appContext, getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
		} else {
			isValidInput = true;
		}
		return isValidInput;
	}

	@Override
	public void onClick(View v) {

		((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);

		// These are separate ifs rather than else-ifs, so each click runs through every check; the
		// ids differ, so at most one branch acts.
		if (v.getId() == R.id.actionbarLogo)
			finish();

		if (v.getId() == R.id.ButtonMCI)
			selectOperator("MCI");

		if (v.getId() == R.id.ButtonMTN)
			selectOperator("MTN");

		if (v.getId() == R.id.ButtonRTL)
			selectOperator("RTL");

		if (v.getId() == R.id.ButtonTAL)
			selectOperator("TAL");

		if (v.getId() == R.id.imgInformation)
			showInformationDialog();

		// The four gateway layouts act as a radio group. Child 0 is shown on all of them, then
		// only the clicked one shows child 1 and sets paymentMethod.
		if (v.getId() == R.id.BankZarinpal || v.getId() == R.id.BankUSSD || v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile) {
			zarinpalBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
			zarinpalBankLayout.getChildAt(1).setVisibility(View.GONE);
			ussdBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
			ussdBankLayout.getChildAt(1).setVisibility(View.GONE);
			internetBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
			internetBankLayout.getChildAt(1).setVisibility(View.GONE);
			mobileBankLayout.getChildAt(0).setVisibility(View.VISIBLE);
			mobileBankLayout.getChildAt(1).setVisibility(View.GONE);
			switch (v.getId()) {
			case R.id.BankUSSD:
				ussdBankLayout.getChildAt(0).setVisibility(View.GONE);
				ussdBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
				paymentMethod = "USSD";
				break;
			case R.id.BankZarinpal:
				zarinpalBankLayout.getChildAt(0).setVisibility(View.GONE);
				zarinpalBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
				paymentMethod = "Zarinpal";
				break;
			case R.id.BankInternet:
				internetBankLayout.getChildAt(0).setVisibility(View.GONE);
				internetBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
				paymentMethod = "Internet";
				break;
			case R.id.BankMobile:
				mobileBankLayout.getChildAt(0).setVisibility(View.GONE);
				mobileBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
				paymentMethod = "Mobile";
				break;
			}
		}

		if (v.getId() == R.id.ButtonSubmit) {
			PaymentHelper.UssdPurchase ussdPurchase = new PaymentHelper.UssdPurchase();
			PaymentHelper.ZarinpalPurchase zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
			// For operator MTN and amount "10,000" the product becomes "CC-MTN-10000".
			PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();
			// Product code has the form CC-<operator>-<amount without separators>
			String product = G.toEnglishDigits("CC-" + operator + "-" + amountText.getText().toString().replaceAll(",", ""));
			String phone = G.toEnglishDigits(phoneNumber);
			// amountString keeps the separators ("10,000"); only the USSD path uses it.
			String amountString = G.toEnglishDigits(amountText.getText().toString());
			if (validateInput()) {
				// Only the four strings set by the gateway buttons match a case; any other
				// paymentMethod submits nothing.
				switch (paymentMethod) {
				case "USSD":
					ussdPurchase.pinUssd(phone, operator, amountString);
					break;
				case "Zarinpal":
					zarinpalPurchase.buyProductWithGateway(phone, product, email, paymentMethod);
					break;
				case "Internet":
					// The Internet path uses the same call as Zarinpal but passes an empty gateway
					// name instead of the method.
					zarinpalPurchase.buyProductWithGateway(phone, product, email, "");
					break;
				case "Mobile":
					// The phone is read from preferences again here instead of reusing the
					// converted phone local.
					webPurchase.buyProduct(product, phone, G.toEnglishDigits(G.userPrefs.getString("phone", "")), email);
					break;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 200) {
			if (resultCode == RESULT_OK) {
				// Uses PaymentHelper.orderHash as it stands when the result arrives.
				verifyOrder(PaymentHelper.orderHash);
			} else {
				Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * DialogManager.type starts as the operator and is replaced by the type from the response. The
	 * wait dialog is shown before sending, and both callbacks dismiss it.
	 */
	private void verifyOrder(final String orderId) {
		paymentVerifier = new DialogManager();
		DialogManager.type = operator;

		String url = "https://charge-service.example/services/v3/EasyCharge/verifyOrder/" + orderId;
		HashMap<String, String> customHeader = new HashMap<>();
		customHeader.put("X-REQUESTED-WITH", "XMLHttpRequest");

		showWaitDialog();
		final HttpRequest request = new HttpRequest(url);
		request.setMethod(Request.Method.POST).setPriority((byte) 1).setHeaders(customHeader).send(new ServiceCallback() {
			@Override public void onResponse(JSONObject result, String rawData) {
				Log.d("wstest", "Verify result : __________ " + rawData);
				try {
					// The body is parsed from rawData, not the parsed result argument. getString
					// throws when status is missing, which lands in the catch and shows the app
					// error toast.
					JSONObject transaction = new JSONObject(rawData);
					DialogManager.transaction = transaction;
					String status = transaction.getString("status");
					DialogManager.status = status;

					// Fall back to the product type when the response has no top-level type
					String p = transaction.optString("Type", "unknown");
					// A response without "Type" gives "unknown" and then uses products.type. A
					// top-level "Type" that is literally "unknown" also takes this fallback.
					if (p.equals("unknown") && transaction.has("products")) {
						p = transaction.getJSONObject("products").getString("type");
					}
					DialogManager.type = p;

					// createDialog is called after transaction, status and type are set, since it
					// is given only the activity.
					Dialog d = DialogManager.createDialog(PinActivity.this);
					waitDialog.dismiss();
					d.show();
				} catch (Exception e) {
					waitDialog.dismiss();
					Log.d("wstest", e.getMessage());
					Toast.makeText(PinActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG).show();
				}
			}

			// Errors only close the wait dialog; the user gets no message.
			@Override public void onError(int errorCode, String message) {
				Log.d("wstest", "Verify result : __________ " + message);
				waitDialog.dismiss();
			}
		});
	}

	/**
	 * Each call replaces the waitDialog field that the verify callbacks dismiss. It cannot be
	 * cancelled by back or an outside touch, so it stays up until a callback closes it.
	 */
	private void showWaitDialog() {
		waitDialog = new Dialog(this, R.style.BrineNoTranslucent);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setContentView(R.layout.dialog_wait);
		waitDialog.show();
	}
}

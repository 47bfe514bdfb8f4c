/*
 * Lets the user buy mobile airtime: pick an operator, enter a phone number and an amount, choose a
 * payment method and submit. The operator field drives the screen: selectOperator and
 * applyPhoneOperator set it together with operatorTag, the amount table the seek bar indexes and
 * the phone prefix, and the phone watcher switches it from the typed prefix. On submit,
 * validateInput checks the number, amazing charge amounts, stored email, payment method and amount
 * range; updateOperatorTag then sets the final tag, and the chosen paymentMethod picks one
 * PaymentHelper purchase. A result with request code 202 leads to verifyOrder, which posts the
 * order hash and shows the outcome through DialogManager, while other successful results are
 * contact picks that fill the phone field.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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

import ir.aftabcharge.app.R;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopUpActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Assigned in onCreate from the WebserviceID string resource; being static, it is shared by
	 * every instance of the activity.
	 */
	private static String webServiceId;
	LinearLayout mciButton, rtlButton, mtnButton, submitButton, mobileBank, ussdBank, zarinpalBank, internetBank, chargeDetailsLayout, amazingChargeLayout, operatorsLayout;
	EditText phoneInput, amountInput;
	ImageView infoImage;
	ScrollView scrollView;

	/**
	 * Drawable applied to chargeDetailsLayout for the chosen operator; it is reset to 0 before
	 * each switch and set again by the operator branch.
	 */
	private int backgroundResId;
	/**
	 * operator is one of "MCI", "MTN" or "RTL" and selects the amount table the seek bar reads;
	 * operatorTag is the code sent with a purchase, which may be "WiMax" or carry a trailing '!'.
	 * paymentMethod stays null until a gateway is preselected or tapped.
	 */
	String operator, operatorTag, phone, savedEmail, emailInput, paymentMethod, activityName, activityTitle;
	final char fillChar = '1';
	DialogManager verifier;
	Dialog errorDialog, waitDialog;
	private String pendingOrderId;
	TextView amazingChargeText;
	MySeekBar amountSeekBar;
	TextView seekBarTooltip;
	Bundle extras;
	/**
	 * Amount tables indexed by seek bar progress; the maxima set per operator (4, 10 and 6) are
	 * the last index of each table.
	 */
	String[] mciAmounts = {"1,000", "2,000", "5,000", "10,000", "20,000"};
	String[] mtnAmounts = {"500", "1,000", "1,500", "2,000", "2,500", "5,000", "10,000", "20,000", "30,000", "40,000", "50,000"};
	String[] rtlAmounts = {"1,000", "1,500", "2,000", "2,500", "5,000", "10,000", "20,000"};

	/**
	 * Last selected position per operator, so switching away and back restores the earlier amount
	 * instead of starting again from the first entry.
	 */
	int mciIndex = 0;
	int mtnIndex = 0;
	int rtlIndex = 0;
	CheckBox amazingChargeCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_up);

		setupActionBar();

		// A stored disable flag blocks the screen with the saved message; the rest of the setup
		// still runs.
		SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
		boolean isDisabled = sharedPreferences.getBoolean("disable", false);
		if (isDisabled) {
			String errorMessage = sharedPreferences.getString("error_message", "");
			showBlockingDialog(errorMessage);
		}

		webServiceId = getString(R.string.WebserviceID);

		logoText.setText(G.resources.getString(R.string.charge_topup));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);

		logoLayout.setOnClickListener(this);

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// setVerticalScrollbarPosition needs API 11, so older devices keep the default side.
		if (Build.VERSION.SDK_INT >= 11) scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

		amazingChargeText = (TextView) findViewById(R.id.txtAmazingCharge);
		amountSeekBar = (MySeekBar) findViewById(R.id.SeekBar);
		seekBarTooltip = (TextView) findViewById(R.id.SeekBarToolTip);
		amazingChargeCheck = (CheckBox) findViewById(R.id.AmazingCharge);
		phoneInput = (EditText) findViewById(R.id.editPhone);
		amountInput = (EditText) findViewById(R.id.editAmount);

		mciButton = (LinearLayout) findViewById(R.id.ButtonMCI);
		mtnButton = (LinearLayout) findViewById(R.id.ButtonMTN);
		rtlButton = (LinearLayout) findViewById(R.id.ButtonRTL);
		submitButton = (LinearLayout) findViewById(R.id.ButtonSubmit);
		amazingChargeLayout = (LinearLayout) findViewById(R.id.layoutAmazingCharge);
		chargeDetailsLayout = (LinearLayout) findViewById(R.id.layoutChargeDetails);

		zarinpalBank = (LinearLayout) findViewById(R.id.BankZarinpal);
		ussdBank = (LinearLayout) findViewById(R.id.BankUSSD);
		internetBank = (LinearLayout) findViewById(R.id.BankInternet);
		mobileBank = (LinearLayout) findViewById(R.id.BankMobile);

		operatorsLayout = (LinearLayout) findViewById(R.id.layoutChooseOperators);

		infoImage = (ImageView) findViewById(R.id.imgInformation);

		mciButton.setOnClickListener(this);
		mtnButton.setOnClickListener(this);
		rtlButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		zarinpalBank.setOnClickListener(this);
		ussdBank.setOnClickListener(this);
		mobileBank.setOnClickListener(this);
		internetBank.setOnClickListener(this);
		infoImage.setOnClickListener(this);


		Log.i("LOG", "Top");

		try {
			// The first listed gateway that has a matching view is preselected, and its raw name
			// becomes paymentMethod, or "Internet" for a name shown through the internet option
			// that no purchase handles. getIdentifier returns 0 for unknown names, which are skipped.
			JSONArray paymentGateways = new JSONArray(G.paymentGateways);
			LinearLayout postpay = null;
			for (int i = 0; i < paymentGateways.length(); i++) {

				String paymentId = "Bank" + paymentGateways.get(i);

				// every gateway other than USSD and Mobile is shown through the internet bank option
				if (paymentGateways.get(i).equals("USSD") || paymentGateways.get(i).equals("Mobile")) paymentId = "Bank" + paymentGateways.get(i);
				else paymentId = "BankInternet";

				int id = getResources().getIdentifier(paymentId, "id", getPackageName());

				if (id != 0) {
					postpay = (LinearLayout) findViewById(id);
					postpay.setVisibility(View.VISIBLE);
					if (i == 0) {
						// Child 0 and child 1 act as the unselected and selected indicators;
						// showing child 1 marks the preselected gateway, the same convention
						// onClick uses.
						postpay.getChildAt(0).setVisibility(View.GONE);
						postpay.getChildAt(1).setVisibility(View.VISIBLE);
						paymentMethod = paymentId.equals("BankInternet") && !paymentGateways.get(i).equals("Zarinpal") ? "Internet" : paymentGateways.get(i).toString();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", "payment JSONException: " + e);
		}

		// The saved phone picks the starting operator by prefix: MCI by default, 093, 090 or 094
		// give MTN and 092 gives RTL; e.g. a number starting "0921" starts on RTL.
		phone = G.userPrefs.getString("phone", null);
		savedEmail = G.userPrefs.getString("email", null);
		operator = "MCI";
		if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("094")) operator = "MTN";
		if (phone.startsWith("092")) operator = "RTL";
		extras = getIntent().getExtras();
		// A WiMax launch hides the operator and amazing charge choices and forces MTN, which
		// selectOperator then turns into the WiMax tag and a 094 prefix.
		if (extras != null) {
			activityName = extras.getString("activityName");
			activityTitle = extras.getString("activityTitle");
			if (activityName.equals("WiMax")) {
				operatorsLayout.setVisibility(View.GONE);
				amazingChargeLayout.setVisibility(View.GONE);
				logoText.setText(activityTitle);
				operator = "MTN";
			}
		}
		// Progress is an index into the current operator's table and is stored as that operator's
		// index; an operator matching none of the three leaves the text "null". Writing the amount
		// into amountInput also runs the amount watcher below.
		amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				String textAmount = "null";

				if (operator.equals("MCI")) {
					mciIndex = progress;
					textAmount = mciAmounts[mciIndex];
				}
				else if (operator.equals("MTN")) {
					mtnIndex = progress;
					textAmount = mtnAmounts[mtnIndex];
				}
				else if (operator.equals("RTL")) {
					rtlIndex = progress;
					textAmount = rtlAmounts[rtlIndex];
				}



				// The tooltip follows the thumb's left edge; setX needs API 11, so older devices
				// only get the text updated.
				int left = amountSeekBar.getSeekBarThumb().getBounds().left;
				if (Build.VERSION.SDK_INT >= 11) {
					seekBarTooltip.setX(left);
				}
				seekBarTooltip.setText(textAmount);
				amountInput.setText(textAmount);
			}
		});

		// Reformats the amount as it is typed, and only once the text is four characters or
		// longer.
		amountInput.addTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int selectionStart = amountInput.getSelectionStart();
				// Detached while it rewrites the text, so its own setText calls do not run it
				// again; it is added back at the end.
				amountInput.removeTextChangedListener(this);
				String formatedAmount = G.formatAmount(s.toString());
				// Four characters is where a separator appears or disappears. A leading comma or
				// zero is dropped, e.g. ",500" becomes "500", and the caret moves back one when it
				// was at position 2 to 4.
				if (s.toString().length() == 4) {
					if (s.toString().startsWith(",") || s.toString().startsWith("0")) {
						amountInput.setText(s.toString().substring(1));

						if (selectionStart == 2 || selectionStart == 3 || selectionStart == 4) amountInput.setSelection(selectionStart - 1);
						else amountInput.setSelection(selectionStart);

					}
					else {
						// A comma within four characters, e.g. "1,00" after deleting from "1,000",
						// is reformatted and the caret moves back one.
						if (s.toString().contains(",")) {
							amountInput.setText(formatedAmount);
							amountInput.setSelection(selectionStart - 1);
						}
						else {
							// Four bare digits such as "1000" are formatted; the caret moves
							// forward one unless it sat right after the first digit.
							if (selectionStart == 1) {
								amountInput.setText(formatedAmount);
								amountInput.setSelection(selectionStart);
							}
							else {
								amountInput.setText(formatedAmount);
								amountInput.setSelection(selectionStart + 1);
							}
						}
					}
				}
				else {
					// Longer text is reformatted in place with the caret kept where it was.
					if (s.toString().length() > 4) {
						amountInput.setText(formatedAmount);
						amountInput.setSelection(selectionStart);
					}
				}
				amountInput.addTextChangedListener(this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Runs after the seek bar and amount listeners are attached, so its setProgress and
		// setText reach them, but before the phone watcher exists, so writing the starting number
		// cannot switch the operator.
		selectOperator(operator);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Switches operator from the typed prefix: 091 or 099 for MCI, 093, 090 or 094 for MTN,
		// 092 for RTL; nothing happens when the prefix already matches the current operator.
		phoneInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Removed because applyPhoneOperator writes phoneInput back, which would otherwise
				// re-enter this watcher.
				phoneInput.removeTextChangedListener(this);

				// switch the operator as soon as the number prefix identifies another one
				if ((s.toString().startsWith("091") || s.toString().startsWith("099")) && !operator.equals("MCI")) {
					// The caret is captured before the rewrite so typing continues at the same
					// place. After a switch, operator equals the new code, so the later checks in
					// this call do not fire for the same prefix.
					applyPhoneOperator("MCI", phoneInput.getSelectionStart());
				}
				if ((s.toString().startsWith("093") || s.toString().startsWith("090") || s.toString().startsWith("094")) && !operator.equals("MTN")) {
					applyPhoneOperator("MTN", phoneInput.getSelectionStart());
				}
				if (s.toString().startsWith("092") && !operator.equals("RTL")) {
					applyPhoneOperator("RTL", phoneInput.getSelectionStart());
				}
				phoneInput.addTextChangedListener(this);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Opens the contact picker when READ_CONTACTS is granted; otherwise explains why, and asks
		// for the permission only after the user taps the dialog button.
		findViewById(R.id.loadFromContacts).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
						// Each launch uses a new request code; onActivityResult does not compare
						// it and treats any non-202 successful result as a contact pick.
						contactRequestCode++;
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, contactRequestCode);
					}
					else {
						final Dialog dialog = new Dialog(G.currentActivity);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.dialog_need_permission);
						dialog.setCanceledOnTouchOutside(false);
						dialog.show();
						TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
						txtDescription.setText(G.resources.getString(R.string.contact_permission_description));
						Button btnUnderstand = (Button) dialog.findViewById(R.id.btnUnderstand);
						btnUnderstand.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// The answer arrives in onRequestPermissionsResult, which ignores
								// the code 100 and launches the picker itself.
								ActivityCompat.requestPermissions(G.currentActivity, new String[] { Manifest.permission.READ_CONTACTS }, 100);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					G.showToast(getString(R.string.unknown_error));
					ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
					ACRA.getErrorReporter().handleException(e);
				}
			}
		});

		// With G.isEnabled false, two of the four gateway options are hidden, even after the loop
		// above may have shown them.
		if (!G.isEnabled) {
			zarinpalBank.setVisibility(View.GONE);
			internetBank.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts at 0 and is incremented before every picker launch, both here and in
	 * onRequestPermissionsResult.
	 */
	private int contactRequestCode = 0;

	/**
	 * cursor is the caret position from before the rewrite, restored after phoneInput is set
	 * again. Unlike selectOperator, this keeps the typed number unchanged.
	 */
	private void applyPhoneOperator(String op, int cursor) {
		// The amazing box is cleared only on an actual operator change. The switch has no default,
		// so an unknown op keeps index 0 and the text "null".
		int amountLayoutVisibility = View.VISIBLE;
		if (!operator.equals(op)) {
			amazingChargeCheck.setChecked(false);
		}
		// The number is taken from the field as typed, not from preferences as selectOperator
		// does.
		phone = phoneInput.getText().toString();
		operator = op;
		operatorTag = op;

		backgroundResId = 0;

		String text = "null";
		int maxIndex = 0;
		int index = 0;
		switch (op) {
			case "MCI":
				backgroundResId = R.drawable.button_mci;
				index = mciIndex;
				text =  mciAmounts[mciIndex];
				maxIndex = 4;
				amountInput.setEnabled(false);
				amountLayoutVisibility = View.GONE;
				break;

			case "MTN":
				backgroundResId = R.drawable.button_mtn;
				index = mtnIndex;
				amazingChargeText.setText(R.string.irancell_amazing_charge);
				text =  mtnAmounts[mtnIndex];
				maxIndex = 10;
				// The WiMax flow keeps the amazing charge option hidden for MTN; the RTL branch
				// never changes the default VISIBLE.
				if (extras != null && activityName.contains("WiMax")) amountLayoutVisibility = View.GONE;
				amountInput.setEnabled(true);
				// Posted, so it runs after the updates below, including setProgress(index), and
				// moves MTN to index 1, which is "1,000"; when the value changes, the seek
				// listener stores mtnIndex as 1.
				amountSeekBar.post(new Runnable() {
					@Override
					public void run() {
						amountSeekBar.setProgress(1);
					}
				});
				break;

			case "RTL":
				backgroundResId = R.drawable.button_rtl;
				index = rtlIndex;
				text =  rtlAmounts[rtlIndex];
				maxIndex = 6;
				amazingChargeText.setText(R.string.rightel_amazing_charge);
				amountInput.setEnabled(true);
				break;
		}
		// Written back while the caller's watcher is removed; the text is the field's own, so the
		// captured cursor still fits within it.
		phoneInput.setText(phone);
		phoneInput.setSelection(cursor);
		amountSeekBar.setProgress(index);
		amountSeekBar.setMax(maxIndex);
		amountInput.setText(text);
		seekBarTooltip.setText(text);
		amazingChargeLayout.setVisibility(amountLayoutVisibility);
		chargeDetailsLayout.setBackgroundResource(backgroundResId);
	}

	/**
	 * Selects an operator from its button or at startup and rewrites the phone field to fit it. On
	 * a real change the saved phone and email are reloaded first; a number that belongs to another
	 * operator is then cut down to a bare prefix of the new one, so the user types the rest. The
	 * seek bar range, amount, tooltip, background and amazing charge visibility follow the same
	 * table choices as applyPhoneOperator.
	 */
	private void selectOperator(String op) {
		int amountLayoutVisibility = View.VISIBLE;
		if (!operator.equals(op)) {
			amazingChargeCheck.setChecked(false);
			phone = G.userPrefs.getString("phone", null);
			savedEmail = G.userPrefs.getString("email", null);
		}



		operator = op;
		operatorTag = op;

		backgroundResId = 0;

		String text = "null";
		int maxIndex = 0;
		int index = 0;
		// savedEmail is passed on as is for Mobile payments, so a missing preference becomes an
		// empty string here.
		if (savedEmail == null) savedEmail = "";
		if (op.equals("MCI")) {
			// E.g. "09351234567" becomes "091" on choosing MCI, while an 091 or 099 number is kept
			// whole.
			if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("094") || phone.startsWith("092")) phone = "091";
			backgroundResId = R.drawable.button_mci;
			index = mciIndex;
			text =  mciAmounts[mciIndex];
			maxIndex = 4;
			amountInput.setEnabled(false);
			amountLayoutVisibility = View.GONE;

		}
		else if (op.equals("MTN")) {
			// Numbers of other operators become "093"; 090 and 094 numbers are kept.
			if (phone.startsWith("091") || phone.startsWith("092") || phone.startsWith("099")) phone = "093";
			if (extras != null && activityName.equals("WiMax")) {
				// The WiMax flow needs 094, so the other prefixes, including the 093 just set,
				// become "094"; e.g. "0912..." goes to "093" and then to "094".
				if (phone.startsWith("093") || phone.startsWith("090") || phone.startsWith("091") || phone.startsWith("092")) phone = "094";
				operatorTag = "WiMax";
			}

			backgroundResId = R.drawable.button_mtn;
			index = mtnIndex;
			amazingChargeText.setText(R.string.irancell_amazing_charge);
			text =  mtnAmounts[mtnIndex];
			maxIndex = 10;
			if (extras != null && activityName.contains("WiMax")) amountLayoutVisibility = View.GONE;
			amountInput.setEnabled(true);
			amountSeekBar.post(new Runnable() {
				@Override
				public void run() {
					amountSeekBar.setProgress(1);
				}
			});
		}
		else if (op.equals("RTL")) {
			// Any number not starting with 092 is replaced by the bare prefix.
			if (!phone.startsWith("092")) phone = "092";
			backgroundResId = R.drawable.button_rtl;
			maxIndex = 6;
			amazingChargeText.setText(R.string.rightel_amazing_charge);
			index = rtlIndex;
			text =  rtlAmounts[rtlIndex];
			amountInput.setEnabled(true);
		}
		// When called from a button the phone watcher is attached and sees this text, but its
		// prefix now matches operator, so no second switch occurs; the caret goes to the end for
		// further typing.
		phoneInput.setText(phone);
		phoneInput.setSelection(phone.length());
		amountSeekBar.setProgress(index);
		amountSeekBar.setMax(maxIndex);
		amountInput.setText(text);
		seekBarTooltip.setText(text);
		amazingChargeLayout.setVisibility(amountLayoutVisibility);
		chargeDetailsLayout.setBackgroundResource(backgroundResId);
	}

	/**
	 * Checks the form in a fixed order and stops at the first failure, showing a toast or, for an
	 * amazing charge amount, an error dialog. It also loads emailInput from preferences, which the
	 * gateway purchases in onClick read, so it must run before them.
	 */
	private boolean validateInput() {
		boolean result = true;
		String tempPhone = phoneInput.getText().toString();
		// Fewer than 11 characters fails for every operator before any pattern is tried.
		if (tempPhone == null || TextUtils.isEmpty(tempPhone) || tempPhone.length() < 11) {
			Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u062c\u0647\u062a \u0634\u0627\u0631\u0698 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
			result = false;
		}
		else if (operator.equals("MCI") && !tempPhone.matches("(([0]{1}[9]{1}[1]{1})([0-9]{8}))|(([0]{1}[9]{2}[0]{1})([0-9]{7}))")) {
			// Reached when an MCI number fails its pattern: 091 then 8 digits, or 0990 then 7
			// digits, 11 characters either way; e.g. "09901234567" passes.
			Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u062c\u0647\u062a \u0634\u0627\u0631\u0698 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
			result = false;
		}
		else if (extras != null && activityName.equals("WiMax") && !tempPhone.startsWith("094")) {
			// Reached in the WiMax flow when the number does not start with 094; this runs before
			// the MTN pattern below.
			Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u062c\u0647\u062a \u0634\u0627\u0631\u0698 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
			result = false;
		} else {
			if (operator.equals("MTN")) {
				String cost = amountInput.getText().toString();
				// MTN numbers must be 093, 090 or 094 followed by 8 digits, 11 characters in all.
				if (!tempPhone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
					Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u062c\u0647\u062a \u0634\u0627\u0631\u0698 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
					return false;
				} else if (amazingChargeCheck.isChecked() && (!cost.equals("1,000") && !cost.equals("2,000") && !cost.equals("5,000") && !cost.equals("10,000") && !cost.equals("20,000"))) {
					// Reached when the amazing box is checked and the MTN amount text is not
					// exactly "1,000", "2,000", "5,000", "10,000" or "20,000"; e.g. "1,500" opens
					// this dialog.
					errorDialog = new Dialog(this, R.style.BrineNoTranslucent);
					errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					errorDialog.setCancelable(true);
					errorDialog.setCanceledOnTouchOutside(true);
					errorDialog.setContentView(R.layout.dialog_error);

					TextView txtDetail = (TextView) errorDialog.findViewById(R.id.txtDetail);
					TextView txtError = (TextView) errorDialog.findViewById(R.id.txtError);
					TextView txtStatus = (TextView) errorDialog.findViewById(R.id.TextStatus);
					txtStatus.setText(G.resources.getString(R.string.attention));
					txtError.setText(G.resources.getString(R.string.mtn_message));

					txtDetail.setVisibility(View.GONE);
					errorDialog.show();
					return false;
				}
			}
			if (operator.equals("RTL")) {
				// RTL only checks the 092 prefix; the length rule above already required at least
				// 11 characters.
				if (!tempPhone.startsWith("092")) {
					Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u062c\u0647\u062a \u0634\u0627\u0631\u0698 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a.", Toast.LENGTH_SHORT).show();
					return false;
				} else if (amazingChargeCheck.isChecked() && (!amountInput.getText().toString().equals("2,000") && !amountInput.getText().toString().equals("5,000") && !amountInput.getText().toString().equals("10,000") && !amountInput.getText().toString().equals("20,000"))) {
					// Amazing RTL amounts are limited to "2,000", "5,000", "10,000" and "20,000",
					// so "1,000" and "1,500" from rtlAmounts are refused.
					errorDialog = new Dialog(this, R.style.BrineNoTranslucent);
					errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					errorDialog.setCancelable(true);
					errorDialog.setCanceledOnTouchOutside(true);
					errorDialog.setContentView(R.layout.dialog_error);

					TextView txtDetail = (TextView) errorDialog.findViewById(R.id.txtDetail);
					TextView txtError = (TextView) errorDialog.findViewById(R.id.txtError);
					TextView txtStatus = (TextView) errorDialog.findViewById(R.id.TextStatus);
					txtStatus.setText(G.resources.getString(R.string.attention));
					txtError.setText(G.resources.getString(R.string.rtl_message));

					txtDetail.setVisibility(View.GONE);
					errorDialog.show();
					return false;
				}
			}
			// An empty stored email is allowed; only a non-empty one must match the platform email
			// pattern.
			emailInput = G.userPrefs.getString("email", "");
			if (!TextUtils.isEmpty(emailInput) && !Patterns.EMAIL_ADDRESS.matcher(emailInput).matches()) {
				Toast.makeText(G.appContext, "\u0622\u062f\u0631\u0633 \u0627\u06cc\u0645\u06cc\u0644 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
				result = false;
			} else if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
				Toast.makeText(G.appContext, "\u0631\u0648\u0634 \u067e\u0631\u062f\u0627\u062e\u062a \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_LONG).show();
				result = false;
			} else {
				// Amounts outside 500 to 100000 inclusive, as read by G.parseDigits, are refused.
				Long amount = G.parseDigits(amountInput.getText().toString());
				if (amount < 500 || amount > 100000) {
					Toast.makeText(G.appContext, getString(R.string.chargeLimitTopUp), Toast.LENGTH_SHORT).show();
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Marks an amazing charge with a trailing '!', e.g. "MTN!". When extras exist and the box is
	 * unchecked, the tag from selectOperator (e.g. "WiMax") is kept, but not an earlier '!'.
	 */
	public void updateOperatorTag() {

		// an amazing charge is requested with a trailing '!' on the operator code
		if (amazingChargeCheck.isChecked()) operatorTag = operator + "!";
		else if (extras == null || operatorTag.endsWith("!")) operatorTag = operator;
	}

	/**
	 * Handles each registered view after a 30 ms vibration: the logo closes the screen, operator
	 * buttons call selectOperator, the information icon opens its dialog, gateway options set
	 * paymentMethod, and submit validates and starts a purchase. Each branch tests the id itself,
	 * so a click runs only the branch for its own view.
	 */
	@Override
	public void onClick(View v) {

		((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30);

		if (v.getId() == R.id.actionbarLogo) {
			finish();
		} else if (v.getId() == R.id.ButtonMCI) {
			selectOperator("MCI");
		} else if (v.getId() == R.id.ButtonMTN) {
			selectOperator("MTN");
		} else if (v.getId() == R.id.ButtonRTL) {
			selectOperator("RTL");
		}

		if (v.getId() == R.id.imgInformation) {
			showInformationDialog();
		}


		// All four options are reset to unselected first, so only the tapped one shows its
		// selected child afterwards.
		if (v.getId() == R.id.BankZarinpal || v.getId() == R.id.BankUSSD || v.getId() == R.id.BankMobile || (v.getId() == R.id.BankInternet)) {
			zarinpalBank.getChildAt(0).setVisibility(View.VISIBLE);
			zarinpalBank.getChildAt(1).setVisibility(View.GONE);
			ussdBank.getChildAt(0).setVisibility(View.VISIBLE);
			ussdBank.getChildAt(1).setVisibility(View.GONE);
			internetBank.getChildAt(0).setVisibility(View.VISIBLE);
			internetBank.getChildAt(1).setVisibility(View.GONE);
			mobileBank.getChildAt(0).setVisibility(View.VISIBLE);
			mobileBank.getChildAt(1).setVisibility(View.GONE);
			switch (v.getId()) {
				case R.id.BankZarinpal:
					zarinpalBank.getChildAt(0).setVisibility(View.GONE);
					zarinpalBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "Zarinpal";
					break;
				case R.id.BankInternet:
					internetBank.getChildAt(0).setVisibility(View.GONE);
					internetBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "Internet";
					break;
				case R.id.BankUSSD:
					ussdBank.getChildAt(0).setVisibility(View.GONE);
					ussdBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "USSD";
					break;
				case R.id.BankMobile:
					mobileBank.getChildAt(0).setVisibility(View.GONE);
					mobileBank.getChildAt(1).setVisibility(View.VISIBLE);
					paymentMethod = "Mobile";
					break;
			}
		}

		if (v.getId() == R.id.ButtonSubmit) {

			PaymentHelper.UssdPurchase ussdPurchase = new PaymentHelper.UssdPurchase();
			PaymentHelper.ZarinpalPurchase zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
			PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();

			// The saved account phone is sent separately from the number being charged, which is
			// read from the field.
			String savedPhone = G.userPrefs.getString("phone", "");

			// This local phone shadows the field of the same name.
			String phone = G.toEnglishDigits(phoneInput.getText().toString());
			// Commas are stripped before digit conversion, so "10,000" goes on as "10000".
			String amount = G.toEnglishDigits(amountInput.getText().toString().replace(",", ""));

			// validateInput must come first because it sets emailInput; updateOperatorTag then
			// adds or removes the '!' for the amazing charge.
			if (validateInput()) {
				updateOperatorTag();
				int state = -1;
				String selected = paymentMethod;

				// Maps the method name to a case; an unrecognised name leaves -1 and no purchase
				// starts. "Internet" passes an empty gateway name, while "Zarinpal" passes its own
				// name.
				if (selected.equals("USSD")) state = 0;
				if (selected.equals("Mobile")) state = 1;
				if (selected.equals("Internet")) state = 2;
				if (selected.equals("Zarinpal")) state = 3;

				switch (state) {
					case 0:
						ussdPurchase.topUpUssd(phone, operatorTag, amount);
						break;
					case 1:
						webPurchase.topUp(operatorTag, amount, phone, G.toEnglishDigits(savedPhone), savedEmail);
						break;
					case 2:
						zarinpalPurchase.topUpWithGateway(phone, operatorTag, amount, emailInput, "");
						break;
					case 3:
						zarinpalPurchase.topUpWithGateway(phone, operatorTag, amount, emailInput, paymentMethod);
						break;
				}
			}
		}
	}

	/**
	 * Covers the screen during verification and cannot be cancelled, so both the response and
	 * error paths in verifyOrder dismiss it.
	 */
	private void showWaitDialog() {

		waitDialog = new Dialog(this, R.style.BrineNoTranslucent);
		waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		waitDialog.setCancelable(false);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setContentView(R.layout.dialog_wait);
		waitDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		try {
			// 202 marks a return from payment; PaymentHelper.orderHash is verified only on RESULT_OK. Every
			// other request code with RESULT_OK is treated as a contact pick.
			if (requestCode == 202) {
				if (resultCode == RESULT_OK) {
					verifyOrder(PaymentHelper.orderHash);

				} else {
					Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_OK) {
				Uri contactData = result.getData();
				// managedQuery ties this cursor to the activity, so only the phones cursor is
				// closed here.
				Cursor cursor = managedQuery(contactData, null, null, null, null);
				ContentResolver contentResolver = getContentResolver();

				if (cursor.moveToFirst()) {
					String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
					String contactNumber = "", contactName = "";
					if (phones.moveToFirst()) {
						contactName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
						contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					}
					G.logDebug("Select Contact Result : name " + contactName + " number : " + contactNumber);

					// Setting the field runs the phone watcher, so a picked number can switch the
					// operator.
					setPhoneFromContact(contactNumber);

					phones.close();
				}
			}
		} catch (Exception ex) {
			// Any failure, such as a missing _ID column, is only printed and the screen stays as
			// it was.
			ex.printStackTrace();
		}

	}

	/**
	 * Posts the order id for verification and shows the outcome. A wait dialog covers the request;
	 * on success the response string is parsed, its "status" and the whole object are stored on
	 * the DialogManager, and the dialog it builds is shown. Parse failures show an app error
	 * toast, while network errors only dismiss the dialog and log.
	 */
	private void verifyOrder(final String id) {

		verifier = new DialogManager();
		// type starts as the operator code and is replaced by "TopUp" once the response arrives.
		verifier.type = operator;
		String url = "https://api.example/services/v3/EasyCharge/verifyOrder/" + id;
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
		showWaitDialog();
		new HttpRequest(url).setMethod(Request.Method.POST).setPriority((byte) 1).setHeaders(headers).send(new ServiceCallback() {
			@Override
			public void onResponse(JSONObject object, String status) {
				Log.d("wstest", "Verify result : __________ " + status);
				try {
					// The body is read from the status string argument, not from the JSONObject
					// argument.
					JSONObject jsonObject = new JSONObject(status);
					verifier.transaction = jsonObject;
					String orderStatus = jsonObject.getString("status");
					verifier.status = orderStatus;
					verifier.type = "TopUp";
					Dialog d = verifier.createDialog(TopUpActivity.this);
					waitDialog.dismiss();
					d.show();

				} catch (Exception ex) {
					waitDialog.dismiss();
					Log.d("wstest", ex.getMessage());
					Toast.makeText(TopUpActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onError(int responseCode, String Message) {
				waitDialog.dismiss();
				Log.d("wstest", "Verify result : __________ " + Message);
			}
		});
	}

	/**
	 * Normalises a contact number: whitespace is removed and a leading +98 becomes 0, e.g. "+98
	 * 912 345 6789" gives "09123456789".
	 */
	private void setPhoneFromContact(String ContactNumber) {
		G.logDebug(ContactNumber);
		String number = ContactNumber.replaceAll("\\s", "");

		G.logDebug(number);
		if (number.startsWith("+98")) number = number.replace("+98", "0");

		phoneInput.setText("" + number);
		phoneInput.setSelection(number.length());
	}

	/**
	 * Only the first result is checked and requestCode is ignored; on a grant the picker opens at
	 * once with a fresh request code, the same way the contacts button does.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
			try {
				contactRequestCode++;
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, contactRequestCode);
			} catch (Exception e) {
				e.printStackTrace();
				G.showToast(getString(R.string.unknown_error));
				ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
				ACRA.getErrorReporter().handleException(e);
			}
		} else {
			Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
		}
	}
}

/*
 * Lets the user enter a bill id and a payment id, checks both with a mod-11 check digit, and pays
 * through the selected method. Text watchers on the two fields copy their text into G.appTitle and
 * G.lastError, mark each field valid or invalid, and call refreshBillInfo. Once both fields are
 * valid, refreshBillInfo runs a combined check, works out the bill type and amount, and can switch
 * between bill mode and car fine mode by changing the intent extra and calling recreate();
 * onResume then writes the stored text back, which fires the watchers again. Bank tiles set
 * paymentMethod, and the submit button runs validateInputs and then calls the PaymentHelper
 * purchase for that method. Request code 201 verifies the order over HTTP behind a wait dialog,
 * and request code 1 fills both fields from a scanned barcode.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.network.CarFineInquiry;
import com.brineno.app.charge.network.CellphoneBillInquiry;
import com.brineno.app.charge.network.DialogManager;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.PaymentHelper;
import com.brineno.app.charge.network.ServiceCallback;

import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ir.aftabcharge.app.R;

/**
 * One listener, onClick, handles every clickable view on this screen and branches on the view id.
 */
public class BillActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by the two text watchers, and refreshBillInfo does nothing until both are true.
     */
    boolean billIdValid, paymentIdValid;
    /**
     * Drawable id looked up from "bill" plus the type digit, which is 0 when no such drawable
     * exists. verifyOrder also passes it to DialogManager as resultCode.
     */
    int billImageRes;
    /**
     * Derived in refreshBillInfo from the payment id, and passed only to the USSD purchase.
     */
    int amount;
    /**
     * Second to last digit of the bill id, where "9" marks a car fine.
     */
    String billType;
    RelativeLayout scanButton;
    ScrollView scrollView;
    EditText billIdInput, paymentIdInput;
    RelativeLayout inquiryButton, payCarFineButton;
    LinearLayout informationLayout, submitButton, zarinpalBankLayout, ussdBankLayout, internetBankLayout, mobileBankLayout,
            raahvarLayout;
    ImageView billTypeImage, informationImage;
    TextView  inquiryText, billAmountText;
    final char initialChar = '3';
    NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * paymentMethod is only ever given one of the four strings that the submit switch handles:
     * "Zarinpal", "Internet", "USSD" or "Mobile". phone and email are read once, in onCreate.
     */
    String paymentMethod, email, phone;
    Dialog waitDialog;
    /**
     * Mode selector taken from the intent extra, compared against the pay_bill string.
     */
    String activityName;


    private String pendingOrderId;
    private static String webserviceId;
    /**
     * A new instance is made on each verifyOrder call.
     */
    private DialogManager resultHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        setupActionBar();

        // When the disable flag is set, the blocking dialog gets the stored message, or an empty
        // string if there is none, and the rest of setup still runs.
        SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        if (preferences.getBoolean("disable", false)) {
            showBlockingDialog(preferences.getString("error_message", ""));
        }
        webserviceId = getString(R.string.WebserviceID);

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);


        phone = G.userPrefs.getString("phone", "");
        email = G.userPrefs.getString("email", "");

        scanButton = (RelativeLayout) findViewById(R.id.ButtonScann);
        informationLayout = (LinearLayout) findViewById(R.id.layoutInformation);
        submitButton = (LinearLayout) findViewById(R.id.ButtonSubmit);
        zarinpalBankLayout = (LinearLayout) findViewById(R.id.BankZarinpal);
        ussdBankLayout = (LinearLayout) findViewById(R.id.BankUSSD);
        internetBankLayout = (LinearLayout) findViewById(R.id.BankInternet);
        mobileBankLayout = (LinearLayout) findViewById(R.id.BankMobile);
        billIdInput = (EditText) findViewById(R.id.editBillID);
        paymentIdInput = (EditText) findViewById(R.id.editPaymentID);
        billTypeImage = (ImageView) findViewById(R.id.imageBillType);
        billAmountText = (TextView) findViewById(R.id.billAmount);
        inquiryText = (TextView) findViewById(R.id.txtInquiry);
        inquiryButton = (RelativeLayout) findViewById(R.id.btnInquiry);
        payCarFineButton = (RelativeLayout) findViewById(R.id.btnPayCarFine);
        raahvarLayout = (LinearLayout) findViewById(R.id.layoutRaahvar);
        informationImage = (ImageView) findViewById(R.id.imgInformation);

        // The starting intent must carry extras with "activity_name". Without them getExtras()
        // returns null, and a missing key leaves activityName null, so either case throws here or
        // on the next line.
        activityName = getIntent().getExtras().getString("activity_name");

        // Only an exact match with the pay_bill string gives bill mode, and any other value gives
        // car fine mode. Car fine mode changes the inquiry label, hides the pay-car-fine button
        // and shows the raahvar layout.
        if ( activityName.equals(G.resources.getString(R.string.pay_bill))) {
            logoText.setText(G.resources.getString(R.string.pay_bill));
            findViewById(R.id.layoutMain).setBackgroundColor(G.resources.getColor(R.color.activity_background));
        } else {
            logoText.setText(G.resources.getString(R.string.pay_car_fine));
            inquiryText.setText(R.string.car_fine_inquiry);
            payCarFineButton.setVisibility(View.GONE);
            raahvarLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutMain).setBackgroundColor(Color.parseColor("#FF87CEEB"));
        }


        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        billIdInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // The whole text is stored on every change, before the length check, so even an
                // empty or short field is copied for onResume to restore.
                G.appTitle = billIdInput.getText().toString();
                String input = s.toString();
                int inputLength = input.length();
                try {
                    // Validation starts at three characters.
                    if (inputLength > 2) {
                        // The last digit is the check digit over all the digits before it, so
                        // "1236" is valid because "123" gives 6 (worked in isValidChecksum).
                        int controlDigit = Integer.parseInt(input.substring(inputLength - 1, inputLength));
                        String billId = input.substring(0, inputLength - 1);


                        if (isValidChecksum(billId, controlDigit)) {
                            billIdInput.setBackgroundResource(R.drawable.edit_text_green);
                            billIdValid = true;
                            // Only a valid 13-character bill id moves focus to the payment field.
                            if (billIdInput.getText().toString().length() == 13) {
                                paymentIdInput.requestFocus();
                            }
                        } else {
                            billIdInput.setBackgroundResource(R.drawable.edit_text_red);
                            billIdValid = false;
                        }
                        // Called after each change, but it returns at once unless both fields are
                        // valid.
                        refreshBillInfo();
                    }
                } catch (NumberFormatException e) {
                    // A non-digit character makes a parse throw, and this catch also covers the
                    // parses inside isValidChecksum and refreshBillInfo, since they run within
                    // this try.
                    Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        paymentIdInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The payment id text is stored in G.lastError the same way the bill id is stored
                // in G.appTitle.
                G.lastError = paymentIdInput.getText().toString();
                String input = s.toString();
                int inputLength = input.length();
                try {
                    if (inputLength > 2) {
                        // In a payment id the check digit is the second to last digit, over
                        // everything before it. The last digit is the combined digit that
                        // refreshBillInfo checks. For example, in "12360" the prefix "123" must
                        // give 6.
                        int controlDigit = Integer.parseInt(input.substring(inputLength - 2, inputLength - 1));
                        String billId = input.substring(0, inputLength - 2);
                        if (isValidChecksum(billId, controlDigit)) {
                            paymentIdInput.setBackgroundResource(R.drawable.edit_text_green);
                            paymentIdValid = true;
                        } else {
                            paymentIdInput.setBackgroundResource(R.drawable.edit_text_red);
                            paymentIdValid = false;
                        }
                        refreshBillInfo();
                    }
                } catch (NumberFormatException e) {
                    Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        scanButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        zarinpalBankLayout.setOnClickListener(this);
        ussdBankLayout.setOnClickListener(this);
        mobileBankLayout.setOnClickListener(this);
        internetBankLayout.setOnClickListener(this);
        inquiryButton.setOnClickListener(this);
        payCarFineButton.setOnClickListener(this);
        informationImage.setOnClickListener(this);

        // G.paymentGateways lists the offered methods in order. USSD and Mobile have their own tiles,
        // and any other name shows the shared BankInternet tile. Names with no matching layout id
        // (getIdentifier returns 0) are skipped.
        JSONArray serverBanks;
        try {
            // If the JSON is malformed, no tile is preselected and paymentMethod stays null, so
            // validateInputs rejects submit until a tile is clicked.
            serverBanks = new JSONArray(G.paymentGateways);
            for (int i = 0; i < serverBanks.length(); i++) {

                String identifierId = "Bank" + serverBanks.get(i);
                if (!serverBanks.get(i).equals("USSD") && !serverBanks.get(i).equals("Mobile"))
                    identifierId = "BankInternet";

                int bankId = getResources().getIdentifier(identifierId, "id", getPackageName());

                if (bankId != 0) {
                    LinearLayout bankLayout = (LinearLayout) findViewById(bankId);
                    bankLayout.setVisibility(View.VISIBLE);
                    // The first entry is preselected. Child 1 is the selected look, and its raw
                    // name becomes paymentMethod, or "Internet" for a name only that row shows.
                    if (i == 0) {
                        bankLayout.getChildAt(0).setVisibility(View.GONE);
                        bankLayout.getChildAt(1).setVisibility(View.VISIBLE);
                        paymentMethod = identifierId.equals("BankInternet") && !serverBanks.get(i).equals("Zarinpal") ? "Internet" : serverBanks.get(i).toString();
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException: ", e);

        }
        // The USSD tile is hidden after the loop, whatever the server list says.
        ussdBankLayout.setVisibility(View.GONE);

        // With the flag off, the Zarinpal tile and the shared internet tile are both hidden.
        if (!G.isEnabled) {
            Log.i("LOG", "server use banks");
            zarinpalBankLayout.setVisibility(View.GONE);
            internetBankLayout.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setting the text fires the watchers again, so the validity flags and bill info are
        // rebuilt from G.appTitle and G.lastError. This is also how input carries across recreate().
        // The cursor is placed at the end.
        billIdInput.setText(G.appTitle);
        if (billIdInput.length() > 0)
            billIdInput.setSelection(G.appTitle.length());

        paymentIdInput.setText(G.lastError);
        if (paymentIdInput.length() > 0)
            paymentIdInput.setSelection(G.lastError.length());
    }

    // mod-11 check digit, weights 2..7 repeating from the rightmost digit
    private boolean isValidChecksum(String id, int controlDigit) {
        // The digits of id are summed right to left, and any element that is not a digit throws
        // NumberFormatException back to the caller.
        String[] num = id.split("");
        int cSum = 0;
        int base = 2;


        // Digits are weighed right to left, every element of the split array (one per digit).
        for (int i = num.length - 1; i >= 0; i--) {
            cSum += Integer.parseInt(num[i]) * base;
            base++;
            if (base == 8)
                base = 2;
        }
        // A remainder of 0 or 1 gives check digit 0, and any other gives 11 minus the remainder,
        // so the result is always 0 to 9. For "123": 3×2 + 2×3 + 1×4 = 16, 16 % 11 = 5, and 11 − 5
        // = 6.
        int result = cSum % 11;
        int intCheckSum;
        if (result > 1)
            intCheckSum = 11 - result;
        else
            intCheckSum = 0;
        return (intCheckSum == controlDigit);
    }

    /**
     * Runs the combined check over both ids. If it passes, it shows the type image and amount and
     * may switch mode; if it fails, it hides the information panel.
     */
    private void refreshBillInfo() {

        if (!billIdValid || !paymentIdValid)
            return;

        String billStr = billIdInput.getText().toString();
        String paymentStr = paymentIdInput.getText().toString();


        String tmp;
        // Each part goes through Long.parseLong, which drops leading zeros, and the two are joined
        // as text. For bill "1236" and payment "12345", tmp is "12361234" and it is checked
        // against the final 5.
        if (paymentStr.length() > 1)
            tmp = "" + Long.parseLong(billStr) + Long.parseLong(paymentStr.substring(0, paymentStr.length() - 1));
        else
            tmp = "1";
        int tcontrolDigit = Integer.parseInt("" + Long.parseLong(paymentStr.substring(paymentStr.length() - 1, paymentStr.length())));
        if (isValidChecksum(tmp, tcontrolDigit)) {

            // The type comes from G.appTitle, the copy of the bill id text, so for "1236" billType
            // is "3".
            billType = G.appTitle.substring(G.appTitle.length() - 2, G.appTitle.length() - 1);
            billImageRes = G.resources.getIdentifier("bill" + billType, "drawable", getPackageName());


            // check that bill is car fine or not
            if (activityName.equals(getString(R.string.pay_bill))) {
                if (billType.equals("9"))
                {
                    getIntent().putExtra("activity_name", G.resources.getString(R.string.pay_car_fine));
                    recreate();
                }
            } else {
                if (!billType.equals("9")) {
                    getIntent().putExtra("activity_name", G.resources.getString(R.string.pay_bill));
                    recreate();
                }
            }

            // The amount is the payment id without its last five digits, times 100. For example,
            // "12345012" gives "123", so the amount is 12300. A payment id of five characters or
            // fewer leaves the amount, image and text as they were.
            if (G.lastError.length() > 5) {
                amount = Integer.parseInt(G.lastError.substring(0, G.lastError.length() - 5)) * 100;
                billTypeImage.setBackgroundResource(billImageRes);
                billAmountText.setText(numberFormat.format(amount) + "");
            }

            // The panel is shown even when the amount branch above was skipped.
            informationLayout.setVisibility(View.VISIBLE);
        } else {
            informationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks in a fixed order: phone, bill id, payment id, combined digit, then payment method.
     * The first failure shows its toast and returns false. It reads the field text itself instead
     * of relying on the watcher flags.
     */
    private boolean validateInputs() {

        if (phone == null || TextUtils.isEmpty(phone) || phone.length() < 11) {
            Toast.makeText(G.appContext, getString(R.string.support), Toast.LENGTH_LONG).show();
            return false;
        }
        // matches() needs the whole string to fit, so the phone must be exactly 11 characters. The
        // first two must each be 0 or 9, followed by nine digits, as in "09123456789".
        if (!phone.matches("([09]{2})([0-9]{9})")) {
            Toast.makeText(G.appContext, getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();
            return false;
        }
        String billIdStr = "";
        int controlCode;
        String billIdCheckSum;
        String paymentIdStr = "";
        String paymentIdCheckSum;

        billIdStr = billIdInput.getText().toString();
        if (billIdStr == null || TextUtils.isEmpty(billIdStr)) {
            Toast.makeText(G.appContext, getString(R.string.bill_number), Toast.LENGTH_LONG).show();
            return false;
        }

        // Same rule as the bill id watcher: the last digit checks the rest, and three characters
        // are the minimum.
        if (billIdStr.length() > 2) {
            try {
                controlCode = Integer.parseInt(billIdStr.substring(billIdStr.length() - 1, billIdStr.length()));
                billIdCheckSum = billIdStr.substring(0, billIdStr.length() - 1);

                if (!isValidChecksum(billIdCheckSum, controlCode)) {
                    Toast.makeText(G.appContext, getString(R.string.invalid_bill_number), Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            Toast.makeText(G.appContext, getString(R.string.invalid_bill_number), Toast.LENGTH_LONG).show();
            return false;
        }


        paymentIdStr = paymentIdInput.getText().toString();
        if (paymentIdStr == null || TextUtils.isEmpty(paymentIdStr)) {
            Toast.makeText(G.appContext, getString(R.string.enter_bill_number), Toast.LENGTH_LONG).show();
            return false;
        }

        if (paymentIdStr.length() > 2) {
            try {
                // Same rule as the payment id watcher: the second to last digit checks the digits
                // before it.
                controlCode = Integer.parseInt(paymentIdStr.substring(paymentIdStr.length() - 2, paymentIdStr.length() - 1));
                paymentIdCheckSum = paymentIdStr.substring(0, paymentIdStr.length() - 2);

                if (!isValidChecksum(paymentIdCheckSum, controlCode)) {
                    Toast.makeText(G.appContext, getString(R.string.invalid_enter_bill_number), Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(G.appContext, getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();
                return false;
            }
        } else {
            Toast.makeText(G.appContext, getString(R.string.invalid_enter_bill_number), Toast.LENGTH_LONG).show();
            return false;
        }


        String tmp;
        // Same combined check as refreshBillInfo, repeated here so submit does not depend on the
        // watcher flags.
        if (paymentIdStr.length() > 1)
            tmp = "" + Long.parseLong(billIdStr) + Long.parseLong(paymentIdStr.substring(0, paymentIdStr.length() - 1));
        else
            tmp = "1";
        int tcontrolDigit = Integer.parseInt("" + Long.parseLong(paymentIdStr.substring(paymentIdStr.length() - 1, paymentIdStr.length())));
        if (!isValidChecksum(tmp, tcontrolDigit)) {
            Toast.makeText(G.appContext, getString(R.string.not_valid_pay_and_bill_number), Toast.LENGTH_LONG).show();
            return false;
        }


        // paymentMethod is empty only when no tile was preselected in onCreate and none has been
        // clicked.
        if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
            Toast.makeText(G.appContext, getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * The branches are separate if statements, not else-if, and each view id matches at most one
     * of them. Every click vibrates for 30 ms first.
     */
    public void onClick(View v) {

        ((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);

        if (v.getId() == R.id.actionbarLogo) {
            // The CellphoneBillInquiry phone number is reset before the screen closes.
            CellphoneBillInquiry.setPhoneNumber(null);
            this.finish();
        }

        if (v.getId() == R.id.imgInformation) {
            showInformationDialog();
        }

        if (v.getId() == R.id.ButtonScann) {
            Intent intent = null;
            try {
                // Asks an external scanner for a CODE_128 barcode, and the result comes back to
                // onActivityResult with request code 1. If no app handles the intent, the store
                // page for the scanner opens, and if no store app is installed either, only a
                // toast is shown.
                intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "CODE_128");
                intent.putExtra("SCAN_FORMATS", "CODE_128");
                G.currentActivity.startActivityForResult(intent, 1);

            } catch (ActivityNotFoundException e) {
                Toast.makeText(G.appContext, getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG).show();
                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    G.currentActivity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(G.appContext, getString(R.string.no_market_on_device), Toast.LENGTH_LONG).show();
                }
            }

        }

        if (v.getId() == R.id.btnInquiry) {
            // When activityName equals this fixed literal, the CellphoneBillInquiry dialog opens;
            // any other value opens the CarFineInquiry dialog.
            if (activityName.equals("پرداخت قبوض"))
                CellphoneBillInquiry.createDialog(this).show();
            else
                CarFineInquiry.createDialog(this).show();
        }

        if (v.getId() == R.id.btnPayCarFine) {
            // Clearing the fields also clears G.appTitle and G.lastError through the watchers, so
            // onResume does not restore the old ids after recreate().
            billIdInput.setText("");
            paymentIdInput.setText("");
            getIntent().putExtra("activity_name", G.resources.getString(R.string.pay_car_fine));
            recreate();
        }

        // All four tiles are reset to unselected (child 0 shown, child 1 hidden), and then only
        // the clicked tile is switched to its selected look, so exactly one tile looks selected.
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

                case R.id.BankUSSD:
                    ussdBankLayout.getChildAt(0).setVisibility(View.GONE);
                    ussdBankLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "USSD";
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
            PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();


            // These values are read before validation but used only after validateInputs passes.
            String userPhone = G.toEnglishDigits(phone);
            String billNumber = G.toEnglishDigits(billIdInput.getText().toString());
            String paymentNumber = G.toEnglishDigits(paymentIdInput.getText().toString());

            if (validateInputs()) {
                // validateInputs rejects an empty paymentMethod, so this switch never sees null.
                // "Internet" and "Zarinpal" make the same gateway call and differ only in the last
                // argument: an empty string or "Zarinpal".
                switch (paymentMethod) {
                    case "USSD":
                        ussdPurchase.billUssd(billNumber, paymentNumber, amount);
                        break;
                    case "Internet":
                        zarinpalPurchase.payBillWithGateway(userPhone, billNumber, paymentNumber, email, "");
                        break;
                    case "Zarinpal":
                        zarinpalPurchase.payBillWithGateway(userPhone, billNumber, paymentNumber, email, paymentMethod);
                        break;
                    case "Mobile":
                        webPurchase.payBill(billNumber, paymentNumber, userPhone, email, userPhone);
                        break;
                }
            }
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 201 returns from payment and verifies PaymentHelper.orderHash. Request 1 is the barcode
        // scan started in onClick.
        if (requestCode == 201) {
            if (resultCode == RESULT_OK) {
                // PaymentHelper.orderHash is read when the payment screen returns, not when the
                // payment was started.
                verifyOrder(PaymentHelper.orderHash);
            } else {
                Toast.makeText(BillActivity.this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");

                // a 26-digit barcode holds the bill id and the payment id in equal halves
                if(contents.length() == 26) {
                    // fp is 26, so the halves are characters 0 to 13 and 13 to 26, 13 digits each.
                    byte fp = (byte) contents.length();


                    String billID, paymentID;
                    // Long.parseLong drops leading zeros, so "0000001234567" becomes "1234567".
                    // Setting the text fires the watchers, which validate the ids and copy them
                    // into G.appTitle and G.lastError.
                    billID = "" + Long.parseLong(contents.substring(0, fp / 2).toString());
                    paymentID = "" + Long.parseLong(contents.substring(fp / 2, (byte) contents.length()).toString());

                    billIdInput.setText(billID);
                    paymentIdInput.setText(paymentID);
                }
            }

        }

        // The superclass receives every result, including the two handled above.
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Fetches the order status and shows the result dialog built by DialogManager, passing
     * billImageRes as its result code. The wait dialog stays up until a response or an error arrives.
     */
    private void verifyOrder(String id) {
        resultHelper = new DialogManager();
        String url = "https://api.example/services/v3/EasyCharge/verifyOrder/" + id;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
        // The wait dialog goes up before the request is sent, and both callbacks dismiss it.
        showWaitDialog();
        new HttpRequest(url)
                .setRetryCount(1).setPriority((byte) 1)
                .setHeaders(headers)
                .send(new ServiceCallback() {
                    @Override
                    public void onResponse(JSONObject response, String rawData) {
                        Log.d("wstest", "Verify result : __________ " + rawData);
                        try {
                            // The raw text is parsed again here, so a parse error or a missing
                            // "status" key leads to the catch below.
                            JSONObject result = new JSONObject(rawData);

                            resultHelper.transaction = result;
                            resultHelper.status = result.getString("status");
                            resultHelper.type = "Bill";
                            // All the result fields are set before createDialog builds the dialog
                            // from them.
                            resultHelper.resultCode = billImageRes;

                            Dialog dialog = resultHelper.createDialog(BillActivity.this);
                            waitDialog.dismiss();
                            dialog.show();
                        } catch (Exception e) {
                            waitDialog.dismiss();
                            Log.d("wstest", e.getMessage());
                            Toast.makeText(BillActivity.this, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                        Log.d("wstest", "Verify result : __________ " + message);
                        // The error path only dismisses the wait dialog and shows no message.
                        waitDialog.dismiss();
                    }
                });
    }

    /**
     * Cannot be cancelled by back or an outside touch. Both the response and the error path
     * in verifyOrder dismiss it.
     */
    private void showWaitDialog() {
        // Each call creates a new dialog and replaces the reference that the verifyOrder callbacks
        // dismiss.
        waitDialog = new Dialog(this, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }
}

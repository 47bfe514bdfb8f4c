/*
 * Builds the cellphone bill inquiry dialog: it prefills a phone number, validates it when the
 * inquiry button is pressed, and posts the number and a billing period to the service. On a
 * Success status it puts billId in G.appTitle and paymentId in G.lastError, starts BillActivity
 * and closes the dialog; any other status shows the server message and keeps the dialog open. The
 * phone number, period, input field and wait dialog are static, so a number passed to
 * setPhoneNumber, or typed for any sent request, prefills the next dialog.
 */
package com.brineno.app.charge.network;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BillActivity;

import ir.aftabcharge.app.R;

import java.util.HashMap;

import org.json.JSONObject;

public class CellphoneBillInquiry {

    private static String webserviceId;
    private static String phoneNumber;
    /**
     * Kept between dialogs: if neither radio button is checked when the button is pressed, the
     * previous value is sent, starting from "0".
     */
    private static String period = "0";
    private static EditText phoneInput;
    private static Dialog waitDialog;

    /**
     * Call before createDialog to prefill the field; null makes createDialog fall back to the
     * stored phone preference.
     */
    public static void setPhoneNumber(String _phoneNumber) {
        phoneNumber = _phoneNumber;
    }

    public static Dialog createDialog(Context context) {

        webserviceId = G.resources.getString(R.string.WebserviceID);

        Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);

        int size = G.appContext.getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        // A touch outside does not close this dialog, but back still cancels it because it is
        // cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_inquiry);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        // Large and xlarge screens get a fixed 540-pixel width; normal and small screens fill the
        // width.
        if (size > Configuration.SCREENLAYOUT_SIZE_NORMAL)
            params.width = 540;
        else
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        phoneInput = (EditText) dialog.findViewById(R.id.edtPhoneNumber);
        final RadioButton radioMidCharge = (RadioButton) dialog.findViewById(R.id.radioMiddlePeriod);
        final RadioButton radioEndCharge = (RadioButton) dialog.findViewById(R.id.radioEndPeriod);
        Button btnInquiry = (Button) dialog.findViewById(R.id.btnInquiry);
        Button btnReturn = (Button) dialog.findViewById(R.id.btnReturn);

        /**************************************** Loading Phone Number **************************************/

        String mobileNumber;
        // With no number set, the saved "phone" preference is used. A saved number starting 090,
        // 092, 093 or 094 is replaced by just "091", the prefix isPhoneNumberValid accepts, so a
        // stored number starting 0935 shows only "091".
        if (phoneNumber == null) {
            mobileNumber = G.userPrefs.getString("phone", null);
            if (mobileNumber.startsWith("093") ||
                    mobileNumber.startsWith("090") ||
                    mobileNumber.startsWith("094") ||
                    mobileNumber.startsWith("092"))
                mobileNumber = "091";
            phoneInput.setText(mobileNumber);
            // Places the cursor at the end so typing continues after the prefilled digits.
            phoneInput.setSelection(mobileNumber.length());
        } else {
            phoneInput.setText(phoneNumber);
            phoneInput.setSelection(phoneNumber.length());
        }

        /*********************************** Handling Inquiry Button ********************************/

        btnInquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isPhoneNumberValid()) {
                    if (G.isNetworkAvailable()) {
                        showWaitDialog();

                        // If both buttons report checked, the later check wins; with neither
                        // checked, period keeps its last value.
                        if (radioEndCharge.isChecked()) {
                            period = "1";
                        }
                        if (radioMidCharge.isChecked()) {
                            period = "0";
                        }

                        // Saved before sending, so the next createDialog prefills this number
                        // whatever the outcome.
                        phoneNumber = phoneInput.getText().toString();

                        HashMap<String, String> inquiryParams = new HashMap<>();
                        inquiryParams.put("webserviceId", webserviceId);
                        inquiryParams.put("cellphone", phoneNumber);
                        inquiryParams.put("period", period);

                        new HttpRequest("https://service.example/services/v3/EasyCharge/getCellphoneBill")
                                .setMethod(Request.Method.POST)
                                .setPriority((byte) 1)
                                .setParams(inquiryParams)
                                .send(new ServiceCallback() {

                                    @Override
                                    public void onResponse(JSONObject jsonObject, String response) {

                                        waitDialog.dismiss();
                                        Log.d("wstest", response);

                                        try {
                                            JSONObject result = new JSONObject(response);
                                            String status = "";
                                            if (result.has("status")) {
                                                status = result.getString("status");
                                            }

                                            if (status.equals("Success")) {

                                                // billId and paymentId are handed over in G.appTitle
                                                // and G.lastError before BillActivity starts; the
                                                // intent itself carries only the pay_bill title as
                                                // activity_name.
                                                G.appTitle = result.getString("billId");
                                                G.lastError = result.getString("paymentId");

                                                Intent dialogIntent = new Intent(G.currentActivity, BillActivity.class);
                                                dialogIntent.putExtra("activity_name", G.resources.getString(R.string.pay_bill));
                                                G.currentActivity.startActivity(dialogIntent);

                                                dialog.dismiss();

                                            } else {
                                                // A non-Success status keeps the inquiry dialog open
                                                // for another try. If errorMessage is absent, the
                                                // throw goes to the catch, which closes it.
                                                Toast.makeText(G.currentActivity, result.getString("errorMessage"), Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (Exception e) {
                                            // Parse failures close both dialogs, unlike a rejected
                                            // status.
                                            waitDialog.dismiss();
                                            dialog.dismiss();
                                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                            G.logDebug("" + e);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        // Transport errors close both dialogs without a toast, and
                                        // errorCode is not used.
                                        Log.d("wstest", "error___________________________________________" + errorMessage);
                                        dialog.dismiss();
                                        waitDialog.dismiss();
                                    }
                                });
                    } else {
                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" +
                                G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * The whole text must match one of two 11-digit forms: 091 followed by 8 digits, or 0990
     * followed by 7. So an 11-digit number starting 091 passes, and a 10-digit one fails and shows
     * the fixed message.
     */
    private static boolean isPhoneNumberValid() {

        boolean result = true;

        String phone = phoneInput.getText().toString();

        if (!phone.matches("(([0]{1}[9]{1}[1]{1})([0-9]{8}))|(([0]{1}[9]{2}[0]{1})([0-9]{7}))")) {
            Toast toas = Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u062e\u0637 \u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f.", Toast.LENGTH_LONG);
            toas.show();
            result = false;
        }

        return result;
    }

    /**
     * Each call overwrites the waitDialog reference without dismissing an earlier instance; the
     * callbacks dismiss only the one stored last.
     */
    private static void showWaitDialog() {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }
}

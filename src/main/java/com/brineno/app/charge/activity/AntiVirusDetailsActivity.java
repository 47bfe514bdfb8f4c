/*
 * Shows the purchase screen for an antivirus product: onCreate fills a spinner from a JSON list
 * passed in the launching Intent and shows the payment-option rows allowed by G.paymentGateways.
 * onClick keeps two shared fields, selectedId (set by the spinner) and paymentMethod (set by
 * preselection or by a row click), and the submit button reads both to start a PaymentHelper
 * purchase. When the payment screen returns with request code 200, onActivityResult calls
 * verifyOrder, which posts to the verify service and shows a DialogManager result dialog. A shared
 * wait dialog is opened before that request and closed by either callback.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.network.DialogManager;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.PaymentHelper;
import com.brineno.app.charge.network.ServiceCallback;

import ir.aftabcharge.app.R;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AntiVirusDetailsActivity extends BaseActivity implements View.OnClickListener {

    private static String webserviceId;
    String paymentMethod;
    Dialog waitDialog;
    LinearLayout bankInternet, bankUssd, bankMobile, bankZarinpal, buttonSubmit;
    TextView paymentTitle;
    String phone;
    String email;
    ScrollView scrollView;
    private String orderId;
    private DialogManager paymentResult;
    /**
     * Product id of the current spinner choice; stays empty until onItemSelected runs, and submit
     * sends it as it is.
     */
    private String selectedId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        setupActionBar();
        paymentTitle = (TextView) findViewById(R.id.txtPayment);
        paymentTitle.setText(R.string.buy_antivirus);

        webserviceId = getString(R.string.WebserviceID);
        phone = G.userPrefs.getString("phone", "");
        email = G.userPrefs.getString("email", "");

        String title = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString("antiVirusName");
            String antiVirusValue = extras.getString("antiVirusValue");

            try {
                // The extra is expected to be a JSON array of objects, each with string-readable
                // "price", "id" and "name" keys; a missing key or bad JSON throws JSONException,
                // which is caught below and leaves the spinner unfilled.
                JSONArray jsonArray = new JSONArray(antiVirusValue);
                final AntiVirusOption[] options = new AntiVirusOption[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String price = obj.getString("price");
                    String id = obj.getString("id");
                    String name = obj.getString("name");

                    Spinner spinner = (Spinner) findViewById(R.id.spinner);
                    // Id and price are packed into one value string so the listener can recover
                    // both from the position alone, e.g. id 12 and price 150000 give "12|150000".
                    options[i] = new AntiVirusOption(name, (id + "|" + price));
                    // The adapter and listener are set again on each pass, so after the last pass
                    // the spinner holds one entry per array element.
                    spinner.setAdapter(new ArrayAdapter<AntiVirusOption>(this, R.layout.spinner_layout, R.id.txtSpinner, options));
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View selectedItemView, int position, long id) {
                            String value = options[position].getValue();
                            // The bar is wrapped in a character class because a bare | is regex
                            // alternation; "12|150000" splits into ["12", "150000"].
                            String[] split = value.split("[|]");
                            // The price must be an integer string, since Integer.parseInt throws
                            // NumberFormatException otherwise; 150000 is shown as "150,000".
                            String formattedText = new DecimalFormat("#,###,###").format(Integer.parseInt(split[1]));
                            ((TextView) findViewById(R.id.txtAmount)).setText(formattedText);
                            selectedId = split[0];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                }
                Log.d("wstest", jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        logoText.setText(title);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        bankInternet = (LinearLayout) findViewById(R.id.BankInternet);
        bankUssd = (LinearLayout) findViewById(R.id.BankUSSD);
        bankMobile = (LinearLayout) findViewById(R.id.BankMobile);
        bankZarinpal = (LinearLayout) findViewById(R.id.BankZarinpal);
        buttonSubmit = (LinearLayout) findViewById(R.id.ButtonSubmit);
        buttonSubmit.setOnClickListener(this);

        bankZarinpal.setOnClickListener(this);
        bankInternet.setOnClickListener(this);
        bankMobile.setOnClickListener(this);

        try {
            // Each gateway name maps to a row id: "USSD" and "Mobile" give BankUSSD and
            // BankMobile, and any other name gives BankInternet. For ["Mobile", "Internet"],
            // BankMobile and BankInternet become visible and BankMobile is preselected.
            JSONArray paymentArray = new JSONArray(G.paymentGateways);
            for (int i = 0; i < paymentArray.length(); i++) {
                String mVal = "Bank" + paymentArray.get(i);
                if (paymentArray.get(i).equals("USSD") || paymentArray.get(i).equals("Mobile")) {
                    mVal = "Bank" + paymentArray.get(i);
                } else {
                    mVal = "BankInternet";
                }
                int resId = getResources().getIdentifier(mVal, "id", getPackageName());
                LinearLayout linearLayout = null;
                if (resId != 0) {
                    linearLayout = (LinearLayout) findViewById(resId);
                    // The USSD row is never shown here, and it is hidden again after the loop.
                    if (resId != R.id.BankUSSD) {
                        linearLayout.setVisibility(View.VISIBLE);
                        // Only the first gateway is preselected, by swapping the row's two
                        // children. paymentMethod gets the raw gateway name, so a first entry
                        // other than "Mobile" or "Internet" highlights BankInternet but stores a
                        // name that no case in onClick matches, and a first entry of "USSD" leaves
                        // it null.
                        if (i == 0) {
                            linearLayout.getChildAt(0).setVisibility(View.GONE);
                            linearLayout.getChildAt(1).setVisibility(View.VISIBLE);
                            paymentMethod = paymentArray.get(i).toString();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException in antivirus details activity: " + e);
        }

        bankUssd.setVisibility(View.GONE);
        // When G.isEnabled is false, only the mobile option can stay visible.
        if (!G.isEnabled) {
            bankZarinpal.setVisibility(View.GONE);
            bankInternet.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Each click, whatever its target, gives a 30 ms vibration first.
        vibrator.vibrate(30);

        if (v.getId() == R.id.actionbarLogo) {

            finish();
        }

        // The three rows act as radio buttons: every row is reset to child 0 shown and child 1
        // hidden, then the clicked row is switched the other way and paymentMethod is set to
        // match.
        if (v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile || v.getId() == R.id.BankZarinpal) {

            bankZarinpal.getChildAt(0).setVisibility(View.VISIBLE);
            bankZarinpal.getChildAt(1).setVisibility(View.GONE);
            bankInternet.getChildAt(0).setVisibility(View.VISIBLE);
            bankInternet.getChildAt(1).setVisibility(View.GONE);
            bankMobile.getChildAt(0).setVisibility(View.VISIBLE);
            bankMobile.getChildAt(1).setVisibility(View.GONE);

            switch (v.getId()) {
                case R.id.BankZarinpal:
                    bankZarinpal.getChildAt(0).setVisibility(View.GONE);
                    bankZarinpal.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Zarinpal";
                    break;
                case R.id.BankInternet:
                    bankInternet.getChildAt(0).setVisibility(View.GONE);
                    bankInternet.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Internet";
                    break;
                case R.id.BankMobile:
                    bankMobile.getChildAt(0).setVisibility(View.GONE);
                    bankMobile.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentMethod = "Mobile";
                    break;
            }
        }

        if (v.getId() == R.id.ButtonSubmit) {
            PaymentHelper.ZarinpalPurchase cashPurchase = new PaymentHelper.ZarinpalPurchase();
            PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();

            String toEnglishDigits = G.toEnglishDigits(phone);
            // Any paymentMethod other than the three case labels passes validation but starts no
            // purchase.
            if (validatePaymentMethod()) {
                switch (paymentMethod) {
                    case "Zarinpal":
                        // The gateway rows differ only in the last argument: this one passes the
                        // method name and "Internet" passes an empty string.
                        cashPurchase.buyProductWithGateway(toEnglishDigits, selectedId, email, paymentMethod);
                        break;
                    case "Internet":
                        cashPurchase.buyProductWithGateway(toEnglishDigits, selectedId, email, "");
                        break;
                    case "Mobile":
                        // The mobile path uses WebPurchase and passes the normalized phone number
                        // twice.
                        webPurchase.buyProduct(selectedId, toEnglishDigits, toEnglishDigits, email);
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 200 marks the payment screen's return; on RESULT_OK the order hash held on
        // PaymentHelper is verified, and any other result only shows a toast.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                verifyOrder(PaymentHelper.orderHash);
            } else {
                Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The parameter shadows the orderId field, which this method leaves unchanged.
     */
    private void verifyOrder(String orderId) {
        paymentResult = new DialogManager();
        String url = "https://charge-service.example/services/v3/EasyCharge/verifyOrder/" + orderId;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
        // The wait dialog must exist before the request is sent, since both callbacks dismiss it
        // through the shared field.
        showWaitDialog();
        new HttpRequest(url).setMethod(Request.Method.POST).setPriority((byte) 1).setHeaders(headers).send(new ServiceCallback() {
            @Override
            public void onResponse(JSONObject json, String result) {
                Log.d("wstest", "Verify result : __________ " + result);
                try {
                    JSONObject jsonResponse = new JSONObject(result);
                    paymentResult.transaction = jsonResponse;
                    String status = jsonResponse.getString("status");
                    paymentResult.status = status;
                    // The type comes from the top-level "Type" key; if that is missing, it falls
                    // back to "type" inside "products", and otherwise stays "unknown".
                    String responseType = jsonResponse.optString("Type", "unknown");
                    if (responseType.equals("unknown")) {
                        if (jsonResponse.has("products")) {
                            JSONObject products = jsonResponse.getJSONObject("products");
                            responseType = products.getString("type");
                        }
                    }
                    paymentResult.type = responseType;
                    // The dialog is built on G.currentActivity rather than on this instance, and
                    // is shown only after the wait dialog closes.
                    Dialog createDialog = paymentResult.createDialog(G.currentActivity);
                    waitDialog.dismiss();
                    createDialog.show();
                } catch (Exception e) {
                    waitDialog.dismiss();
                    Log.d("wstest", e.getMessage());
                    Toast.makeText(G.currentActivity,
                            getString(R.string.app_error),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d("wstest", "Verify result : __________ " + errorMessage);
                waitDialog.dismiss();
            }
        });
    }


    private boolean validatePaymentMethod() {
        boolean validate = true;

        // Returns false with a toast when no method has been preselected or clicked, which blocks
        // the submit switch.
        if (paymentMethod == null || TextUtils.isEmpty(paymentMethod)) {
            Toast.makeText(G.appContext, getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
            validate = false;
        }

        return validate;
    }

    private void showWaitDialog() {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled by the user, so only a dismiss from the verifyOrder
        // callbacks closes it.
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * A spinner entry: name is the label, and value is the "id|price" string that onItemSelected
     * splits.
     */
    class AntiVirusOption {

        String name;
        String value;

        public AntiVirusOption(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        // it is used by ArrayAdapter in setAdapter
        @Override
        public String toString() {
            return name;
        }

    }

}

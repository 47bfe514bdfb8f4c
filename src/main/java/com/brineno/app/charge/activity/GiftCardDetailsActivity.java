/*
 * Lets the user pick one product of a gift card category and a payment method, then hands the
 * purchase to PaymentHelper and verifies the order when the payment step returns. onCreate parses
 * the "giftcardValue" extra into spinner options whose value packs "id|price"; the spinner
 * listener splits that value to show the price and keep the id. G.paymentGateways decides which
 * payment rows appear and which row is preselected, and onClick keeps paymentMethod and the row
 * markers in step. A result with request code 200 triggers verifyOrder, which stores the reply's
 * status and type in DialogManager's static fields and shows the dialog built from them.
 */
package com.brineno.app.charge.activity;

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

/**
 * Shows one category's products in a spinner and the payment methods from
 * G.paymentGateways. Submitting starts a purchase for the selected product id.
 */
public class GiftCardDetailsActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout zarinpalLayout;
    LinearLayout ussdLayout;
    LinearLayout internetLayout;
    LinearLayout mobileLayout;
    LinearLayout submitLayout;
    /**
     * "Mobile", "Internet", "Zarinpal" or a raw gateway name set by the preselection in onCreate.
     * Submit does nothing but show a toast while this is null or empty.
     */
    String paymentMethod;
    String phone;
    String email;
    /**
     * Static, so every instance shares it, and each onCreate overwrites it from a string resource.
     */
    private static String webserviceId;
    Dialog waitDialog;
    private String orderId;
    private DialogManager orderResult;
    ScrollView scrollView;
    /**
     * Stays "" until the spinner reports a selection; submit passes it on as it is.
     */
    private String selectedProductId = "";

    /**
     * ArrayAdapter shows toString, so the spinner displays the label while value carries
     * "id|price" for the listener.
     */
    class ProductOption {
        String label;
        String value;

        public ProductOption(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        setupActionBar();

        webserviceId = getString(R.string.WebserviceID);
        phone = G.userPrefs.getString("phone", "");
        email = G.userPrefs.getString("email", "");

        String giftCardName = "";
        String giftCardValues = "";
        Bundle extras = getIntent().getExtras();
        // Without extras, the title is empty and the spinner gets no adapter.
        if (extras != null) {
            giftCardName = extras.getString("giftcardName");
            giftCardValues = extras.getString("giftcardValue");
            try {
                JSONArray jsonArray = new JSONArray(giftCardValues);
                // The spinner, adapter and listener are set again on every pass with the partly
                // filled array, so the last pass leaves an adapter that holds every option. An
                // empty array sets no adapter, and selectedProductId stays "".
                final ProductOption[] productOptions = new ProductOption[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String price = jsonObject.getString("price");
                    String id = jsonObject.getString("id");
                    String label = jsonObject.getString("name");
                    Spinner productSpinner = (Spinner) findViewById(R.id.spinner);
                    productOptions[i] = new ProductOption(label, id + "|" + price);
                    ArrayAdapter<ProductOption> adapter = new ArrayAdapter<ProductOption>(this, R.layout.spinner_layout, R.id.txtSpinner, productOptions);
                    productSpinner.setAdapter(adapter);
                    productSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long ll) {
                            // value is "id|price"
                            String value = productOptions[position].getValue();
                            // The bar is put in a character class because a bare "|" is regex
                            // alternation. Example: "12|150000" gives ["12","150000"]. The price
                            // is shown as "150,000" and "12" is kept. A price that is not a plain
                            // integer makes parseInt throw.
                            String[] data = value.split("[|]");
                            DecimalFormat formatter = new DecimalFormat("#,###,###");
                            String amount = formatter.format(Integer.parseInt(data[1]));
                            ((TextView) findViewById(R.id.txtAmount)).setText(amount);
                            selectedProductId = data[0];
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                }
                Log.d("wstest", jsonArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        logoText.setText(giftCardName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        ussdLayout = (LinearLayout) findViewById(R.id.BankUSSD);
        internetLayout = (LinearLayout) findViewById(R.id.BankInternet);
        mobileLayout = (LinearLayout) findViewById(R.id.BankMobile);
        zarinpalLayout = (LinearLayout) findViewById(R.id.BankZarinpal);
        submitLayout = (LinearLayout) findViewById(R.id.ButtonSubmit);
        submitLayout.setOnClickListener(this);
        zarinpalLayout.setOnClickListener(this);
        ussdLayout.setOnClickListener(this);
        internetLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        try {
            // Gateway names "USSD" and "Mobile" map to rows of their own. Every other name maps to
            // the BankInternet row.
            JSONArray jsonArray = new JSONArray(G.paymentGateways);
            int i;
            for (i=0; i<jsonArray.length(); i++) {
                String name = "Bank"+jsonArray.get(i);
                if (jsonArray.get(i).equals("USSD") || jsonArray.get(i).equals("Mobile"))
                    name = "Bank"+jsonArray.get(i);
                else
                    name = "BankInternet";
                // getIdentifier returns 0 when the package has no view id with that name, so such
                // a name is skipped.
                int layoutId = getResources().getIdentifier(name, "id", getPackageName());
                if (layoutId != 0) {
                    LinearLayout bankLayout = (LinearLayout) findViewById(layoutId);
                    // The USSD row is never shown or preselected here, and it is hidden again
                    // after the loop.
                    if (layoutId!=R.id.BankUSSD) {
                        bankLayout.setVisibility(View.VISIBLE);
                        // The first listed gateway is preselected when its row is not USSD. Child
                        // 1 of a row marks the selection, and paymentMethod takes the raw gateway
                        // name, or "Internet" for a name that only the internet row shows.
                        if (i==0) {
                            bankLayout.getChildAt(0).setVisibility(View.GONE);
                            bankLayout.getChildAt(1).setVisibility(View.VISIBLE);
                            paymentMethod = name.equals("BankInternet") && !jsonArray.get(i).equals("Zarinpal") ? "Internet" : jsonArray.get(i).toString();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException: " + e);
        }

        // Hidden regardless of the gateway list, so no path in this screen shows the USSD row.
        ussdLayout.setVisibility(View.GONE);

        // When G.isEnabled is false, these two rows are hidden whatever the gateway list says.
        if (!G.isEnabled) {
            zarinpalLayout.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One listener serves the back logo, the three selectable payment rows and submit, and every
     * click vibrates first.
     */
    @Override
    public void onClick(View v) {
        Vibrator vibrator = ( Vibrator ) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
        if (v.getId() == R.id.actionbarLogo) {
            finish();
        }

        // Resets all three rows to unselected (child 0 shown, child 1 hidden) before the switch
        // marks the clicked one, so only one row looks selected at a time.
        if (v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile || v.getId() == R.id.BankZarinpal) {
            zarinpalLayout.getChildAt(0).setVisibility(View.VISIBLE);
            zarinpalLayout.getChildAt(1).setVisibility(View.GONE);
            internetLayout.getChildAt(0).setVisibility(View.VISIBLE);
            internetLayout.getChildAt(1).setVisibility(View.GONE);
            mobileLayout.getChildAt(0).setVisibility(View.VISIBLE);
            mobileLayout.getChildAt(1).setVisibility(View.GONE);
        }

        switch (v.getId()) {
            case R.id.BankZarinpal:
                zarinpalLayout.getChildAt(0).setVisibility(View.GONE);
                zarinpalLayout.getChildAt(1).setVisibility(View.VISIBLE);
                paymentMethod = "Zarinpal";
                break;
            case R.id.BankInternet:
                internetLayout.getChildAt(0).setVisibility(View.GONE);
                internetLayout.getChildAt(1).setVisibility(View.VISIBLE);
                paymentMethod = "Internet";
                break;
            case R.id.BankMobile:
                mobileLayout.getChildAt(0).setVisibility(View.GONE);
                mobileLayout.getChildAt(1).setVisibility(View.VISIBLE);
                paymentMethod = "Mobile";
                break;
        }

        if (v.getId() == R.id.ButtonSubmit) {
            PaymentHelper.ZarinpalPurchase zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
            PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();
            // The stored phone is converted with G.toEnglishDigits before it is sent.
            String localPhone = G.toEnglishDigits(phone);
            if(isPaymentMethodChosen()) {

                // "Mobile" passes the phone twice to buyProduct. "Internet" calls the gateway
                // purchase with an empty last argument, and "Zarinpal" passes its own name there.
                // Any other value starts no purchase.
                switch (paymentMethod) {
                    case "Mobile":
                        webPurchase.buyProduct(selectedProductId, localPhone, localPhone, email);
                        break;
                    case "Internet":
                        zarinpalPurchase.buyProductWithGateway(localPhone, selectedProductId, email, "");
                        break;
                    case "Zarinpal":
                        zarinpalPurchase.buyProductWithGateway(localPhone, selectedProductId, email, paymentMethod);
                        break;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK, the reference comes from the static PaymentHelper.orderHash; any other
        // result only shows a toast.
        if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                verifyOrder(PaymentHelper.orderHash);
            } else {
                Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Shows the wait dialog before sending, so waitDialog is set by the time either callback
     * dismisses it. The reference is appended to the path, and the request is a POST with priority
     * 1.
     */
    private void verifyOrder(String mReference) {
        orderResult = new DialogManager();

        String url = "https://payments.example/services/v3/EasyCharge/verifyOrder/" + mReference;

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-REQUESTED-WITH", "XMLHttpRequest");

        showWaitDialog();

        HttpRequest http = new HttpRequest(url);
        http.setMethod(Request.Method.POST).setPriority((byte) 1)
                .setHeaders(headers).send(new ServiceCallback() {

            @Override
            public void onResponse(JSONObject result, String res) {
                Log.d("wstest", "Verify result : __________ " + res);
                try {
                    // The raw string res is parsed, not result. A missing "status" makes getString
                    // throw, which lands in the catch and shows an error toast.
                    JSONObject response = new JSONObject(res);
                    DialogManager.transaction = response;
                    String mStatus = response.getString("status");
                    DialogManager.status = mStatus;
                    // "Type" falls back to products.type when absent; it stays "unknown" if there
                    // is no products object either.
                    String mType = response.optString("Type", "unknown");
                    if (mType.equals("unknown")&&response.has("products"))
                        mType = response.getJSONObject("products").getString("type");
                    DialogManager.type = mType;

                    // createDialog reads the static fields set just above, so they must be
                    // assigned before this call.
                    Dialog d = DialogManager.createDialog(GiftCardDetailsActivity.this);
                    waitDialog.dismiss();
                    d.show();
                } catch (Exception e) {
                    waitDialog.dismiss();
                    Log.d("wstest", e.getMessage());
                    Toast.makeText(GiftCardDetailsActivity.this,
                            getString(R.string.app_error), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onError(int errorCode, String error) {
                Log.d("wstest", "Verify result : __________ " + error);
                waitDialog.dismiss();
            }
        });
    }


    /**
     * Returns false and shows a toast when paymentMethod is null or "".
     */
    private boolean isPaymentMethodChosen() {
        boolean result = true;
        if (paymentMethod==null|| TextUtils.isEmpty(paymentMethod)) {
            Toast.makeText(G.appContext, getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }


    /**
     * Not cancelable by back or an outside touch, so only the verifyOrder callbacks close it. Each
     * call replaces the dialog held in the field.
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

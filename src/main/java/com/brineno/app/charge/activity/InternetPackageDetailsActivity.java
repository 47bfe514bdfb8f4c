/*
 * Shows one internet package offer, lets the user pick a variant, a target phone number and a
 * payment method, and starts the purchase. onCreate parses the package variants from the launching
 * intent into a spinner, shows the payment options listed in G.paymentGateways with the first one
 * preselected, and pre-fills the phone field from the saved profile. Clicks update the shared
 * fields paymentWay, packageId and selectedUssdCode, which the submit handler reads after
 * validateInput passes. Results come back through onActivityResult, either from the contact picker
 * or from a payment screen (request code 200), which triggers a verify request whose reply is
 * shown in a dialog.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.network.DialogManager;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.ServiceCallback;
import com.brineno.app.charge.network.PaymentHelper;

import java.text.DecimalFormat;
import java.util.HashMap;

import ir.aftabcharge.app.R;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackageDetailsActivity extends BaseActivity implements View.OnClickListener {

    Spinner operatorSpinner;
    private String packageName;
    /**
     * Static, so every instance shares it; it is reassigned from resources on each onCreate.
     */
    private static String webserviceId;
    /**
     * Ends onCreate holding the last parsed variant's ussdCode, then is replaced by the selected
     * spinner entry's code in onItemSelected.
     */
    private String selectedUssdCode;
    /**
     * Holds "Zarinpal", "Internet", "USSD", "Mobile" or the first entry of G.paymentGateways; it
     * stays null if no option is ever chosen, and validateInput rejects null or empty before the
     * submit switch reads it.
     */
    private String paymentWay;
    private String phone;
    private String email;
    private DialogManager verifyResult;
    private String transactionCode;
    final char digitMarker = '4';
    /**
     * Empty until the spinner reports a selection; the purchase calls send whatever id it holds at
     * submit time.
     */
    private String packageId = "";
    String operatorName;

    LinearLayout zarinpalLayout;
    LinearLayout internetLayout;
    LinearLayout mobileLayout;
    LinearLayout submitLayout;
    LinearLayout packageDetailsLayout;
    LinearLayout amountLayout;
    LinearLayout phoneLayout;
    LinearLayout ninePercentTaxLayout;
    LinearLayout ussdLayout;

    TextView paymentLabel;
    TextView amountLabel;
    TextView amountText;
    TextView ninePercentTaxText;
    TextView ussdCodeText;
    TextView zarinpalText;
    TextView samanText;
    TextView parsianText;
    TextView ussdText;

    ImageView contactsButton;
    ImageView infoButton;
    EditText phoneInput;
    ScrollView scrollView;
    Dialog waitDialog;

    /**
     * Raised by one before every contact pick, so each picker launch gets a fresh request code;
     * onActivityResult treats any code other than 200 with RESULT_OK as a contact result.
     */
    private int requestCode = 0;
    /**
     * Measured once in the global layout listener below; zero until the first layout pass.
     */
    int amountHeight;
    int phoneWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);
        setupActionBar();

        // The saved phone and email are read before any view is set up, because the phone is
        // rewritten by the prefix rules further down before it reaches phoneInput.
        webserviceId = getString(R.string.WebserviceID);
        phone = G.userPrefs.getString("phone", "");
        email = G.userPrefs.getString("email", "");

        internetLayout = (LinearLayout) this.findViewById(R.id.BankInternet);
        mobileLayout = (LinearLayout) this.findViewById(R.id.BankMobile);
        zarinpalLayout = (LinearLayout) this.findViewById(R.id.BankZarinpal);
        ussdLayout = (LinearLayout) this.findViewById(R.id.BankUSSD);
        submitLayout = (LinearLayout) this.findViewById(R.id.ButtonSubmit);
        amountLayout = (LinearLayout) this.findViewById(R.id.layoutAmount);
        packageDetailsLayout = (LinearLayout) this.findViewById(R.id.layoutPackageDetails);
        phoneLayout = (LinearLayout) this.findViewById(R.id.phoneNumber);
        ninePercentTaxLayout = (LinearLayout) findViewById(R.id.layoutNinePercentTax);

        infoButton = (ImageView) this.findViewById(R.id.imgInformation);
        contactsButton = (ImageView) this.findViewById(R.id.loadFromContacts);
        phoneInput = (EditText) this.findViewById(R.id.editPhone);

        paymentLabel = (TextView) this.findViewById(R.id.txtPayment);
        amountText = (TextView) this.findViewById(R.id.txtAmount);
        ninePercentTaxText = (TextView) this.findViewById(R.id.txtNinePercentTax);
        ussdCodeText = (TextView) this.findViewById(R.id.txtPaymentWay);
        amountLabel = (TextView) this.findViewById(R.id.txtAmountView);
        zarinpalText = (TextView) this.findViewById(R.id.txtZarinpal);
        samanText = (TextView) this.findViewById(R.id.txtSaman);
        ussdText = (TextView) this.findViewById(R.id.txtUssd);
        parsianText = (TextView) this.findViewById(R.id.txtParsian);

        ussdCodeText.setTextColor(G.resources.getColor(R.color.white));
        amountLabel.setTextColor(G.resources.getColor(R.color.white));
        zarinpalText.setTextColor(G.resources.getColor(R.color.white));
        samanText.setTextColor(G.resources.getColor(R.color.white));
        ussdText.setTextColor(G.resources.getColor(R.color.white));
        parsianText.setTextColor(G.resources.getColor(R.color.white));

        // The "packageValue" extra must be a JSON array of objects each holding price, id, name
        // and ussdCode; a missing key throws JSONException, which ends the whole parse at the
        // catch below.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            packageName = extra.getString("packageName");
            final String packageValue = extra.getString("packageValue");
            operatorName = extra.getString("operator_name");
            try {
                JSONArray jsonArray = new JSONArray(packageValue);
                final PackageOption[] values = new PackageOption[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String price = jsonObject.getString("price");
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    selectedUssdCode = jsonObject.getString("ussdCode");
                    // The split is on hyphens and the spinner label is piece 1, the text between
                    // the first and second hyphen; for "A-B-C" the label is "B".
                    String[] prefixArray = name.split("[-]");

                    operatorSpinner = (Spinner) findViewById(R.id.spinner);
                    operatorSpinner.setBackgroundResource(R.drawable.spinner_white_background);
                    // value is stored as "id|price|ussdCode"
                    values[i] = new PackageOption(prefixArray[1], id + "|" + price + "|" + selectedUssdCode);

                    // The adapter shows each PackageOption through its toString, so the spinner
                    // lists the short labels while the packed value stays hidden.
                    ArrayAdapter<PackageOption> spinnerAdapter = new ArrayAdapter<PackageOption>(this, R.layout.spinner_layout, R.id.txtSpinner, values);
                    operatorSpinner.setAdapter(spinnerAdapter);
                    operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The value is split on a literal pipe; "[|]" is a character class
                            // because a bare | is regex alternation. For "17|25000|abc", packageId
                            // becomes "17", the amount shows "25,000" and selectedUssdCode becomes
                            // "abc".
                            String pr = values[position].getValue();
                            String[] value = pr.split("[|]");
                            // Integer.parseInt requires the price to be a plain integer string; a
                            // decimal or grouped price throws NumberFormatException here.
                            String amountS = new DecimalFormat("#,###,###").format(Integer.parseInt(value[1]));
                            amountText = (TextView) InternetPackageDetailsActivity.this.findViewById(R.id.txtAmount);
                            amountText.setText(amountS);
                            packageId = value[0];
                            selectedUssdCode = value[2];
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

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        scrollView = (ScrollView) this.findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        amountLayout.setBackgroundResource(R.drawable.edit_text_white);
        submitLayout.setOnClickListener(this);
        zarinpalLayout.setOnClickListener(this);
        internetLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        ussdLayout.setOnClickListener(this);
        contactsButton.setOnClickListener(this);
        logoLayout.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        logoText.setText(packageName);

        paymentLabel.setText(R.string.buy_internet_package);
        infoButton.setVisibility(View.GONE);

        // When G.isEnabled is false these two options are hidden, but the gateway loop below can
        // make BankInternet visible again if the server lists a gateway that maps to it.
        if (!G.isEnabled) {
            zarinpalLayout.setVisibility(View.GONE);
            internetLayout.setVisibility(View.GONE);
        }
        phoneLayout.setVisibility(View.VISIBLE);
        contactsButton.setImageResource(R.drawable.contact_white);

        // This replaces the whole saved number with the bare prefix "093", not just its first
        // digits; for example "09121234567" becomes "093".
        if (phone.startsWith("091") || phone.startsWith("092") || phone.startsWith("099"))
            phone = "093";

        packageDetailsLayout.setBackgroundColor(G.resources.getColor(R.color.charge_mtn_default));
        ninePercentTaxLayout.setVisibility(View.VISIBLE);

        try {
            // Each gateway string maps to a layout id: "USSD" and "Mobile" map to BankUSSD and
            // BankMobile, any other string maps to BankInternet. getIdentifier returns 0 for an
            // unknown name, and that entry is skipped.
            JSONArray jsonArray = new JSONArray(G.paymentGateways);
            for (int i = 0; i < jsonArray.length(); i++) {
                String name = jsonArray.get(i).equals("USSD") || jsonArray.get(i).equals("Mobile") ?
                        "Bank" + jsonArray.get(i) : "BankInternet";
                int resId = getResources().getIdentifier(name, "id", getPackageName());
                if (resId != 0) {
                    LinearLayout layout = (LinearLayout) this.findViewById(resId);
                    layout.setVisibility(View.VISIBLE);
                    // The first listed gateway is preselected: child 1 (the chosen look) is shown,
                    // child 0 is hidden, and paymentWay takes the raw gateway string. For
                    // ["Zarinpal","USSD"], BankInternet is marked and paymentWay is "Zarinpal".
                    if (i == 0) {
                        layout.getChildAt(0).setVisibility(View.GONE);
                        layout.getChildAt(1).setVisibility(View.VISIBLE);
                        paymentWay = jsonArray.get(i).toString();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException: " + e);
        }

        // These two rules run after the earlier "093" rule and decide the final prefill. A TDLTE
        // package with "09351112233" gives "094"; a non-TDLTE package with "0941..." gives "093";
        // a non-TDLTE package with "0935..." keeps the full number.
        if (packageName.contains("TDLTE") && !phone.startsWith("094"))
            phone = "094";

        if (!packageName.contains("TDLTE") &&
                (phone.startsWith("091") || phone.startsWith("092") || phone.startsWith("094") || phone.startsWith("099")))
            phone = "093";

        // The cursor is placed at the end so typing continues after the prefilled prefix.
        phoneInput.setText(phone);
        phoneInput.setSelection(phone.length());

        // Sizes are only known after layout, so this listener waits for the first pass and then
        // removes itself so it runs once. API levels below 16 need the older removal method name.
        packageDetailsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    packageDetailsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    packageDetailsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                amountHeight = amountLayout.getHeight();
                phoneWidth = phoneInput.getWidth();
                // The spinner gets full width and the phone field keeps its measured width; both
                // take the amount row's measured height so the rows line up.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, amountHeight);
                LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(phoneWidth, amountHeight);
                operatorSpinner.setLayoutParams(layoutParams);
                phoneInput.setLayoutParams(spinnerLayoutParams);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Every click, on any of the registered views, vibrates for 30 ms before the id is
        // checked.
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
        // These are separate if statements, but the view ids differ, so only one branch acts per
        // click.
        if (v.getId() == R.id.actionbarLogo)
            finish();
        if (v.getId() == R.id.imgInformation)
            showInformationDialog();
        if (v.getId() == R.id.loadFromContacts) {
            try {
                // Without READ_CONTACTS, an explanation dialog is shown first, and the system
                // request (code 100) is made only after the user taps its button; the answer
                // arrives in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    final Dialog dialog = new Dialog(G.currentActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_need_permission);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    ((TextView) dialog.findViewById(R.id.txtDescription)).setText(
                            G.resources.getString(R.string.contact_permission_description));
                    ((Button) dialog.findViewById(R.id.btnUnderstand)).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(G.currentActivity,
                                            new String[]
                                                    {Manifest.permission.READ_CONTACTS}
                                            , 100);
                                }
                            }
                    );
                } else {
                    requestCode++;
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, requestCode);
                }
            } catch (Exception e) {
                // Any failure while launching the picker is shown as a generic error toast and
                // reported to ACRA as a handled exception instead of being rethrown.
                e.printStackTrace();
                G.
                        showToast(this.getString(R.string.unknown_error));

                ACRA.getErrorReporter().putCustomData("Handled",
                        "Handled Error in client side ");
                ACRA.getErrorReporter().handleException(e);
            }
        }
        // All four options are first reset to their unselected look (child 0 visible), then only
        // the clicked one is switched, so exactly one option appears chosen.
        if (v.getId() == R.id.BankZarinpal || v.getId() == R.id.BankUSSD || v.getId() == R.id.BankInternet || v.getId() == R.id.BankMobile) {
            zarinpalLayout.getChildAt(0).setVisibility(View.VISIBLE);
            zarinpalLayout.getChildAt(1).setVisibility(View.GONE);
            ussdLayout.getChildAt(0).setVisibility(View.VISIBLE);
            ussdLayout.getChildAt(1).setVisibility(View.GONE);
            internetLayout.getChildAt(0).setVisibility(View.VISIBLE);
            internetLayout.getChildAt(1).setVisibility(View.GONE);
            mobileLayout.getChildAt(0).setVisibility(View.VISIBLE);
            mobileLayout.getChildAt(1).setVisibility(View.GONE);
            switch (v.getId()) {
                case R.id.BankZarinpal:
                    zarinpalLayout.getChildAt(0).setVisibility(View.GONE);
                    zarinpalLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentWay = "Zarinpal";
                    break;
                case R.id.BankInternet:
                    internetLayout.getChildAt(0).setVisibility(View.GONE);
                    internetLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentWay = "Internet";
                    break;
                case R.id.BankUSSD:
                    ussdLayout.getChildAt(0).setVisibility(View.GONE);
                    ussdLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentWay = "USSD";
                    break;
                case R.id.BankMobile:
                    mobileLayout.getChildAt(0).setVisibility(View.GONE);
                    mobileLayout.getChildAt(1).setVisibility(View.VISIBLE);
                    paymentWay = "Mobile";
                    break;
            }
        }
        // Each submit builds new helper objects. Phone and amount are read from the screen at this
        // moment, so the amount is the comma-formatted text that onItemSelected set.
        if (v.getId() == R.id.ButtonSubmit) {
            PaymentHelper.UssdPurchase ussdPurchase;
            PaymentHelper.ZarinpalPurchase zarinpalPurchase;
            PaymentHelper.WebPurchase webPurchase;

            ussdPurchase = new PaymentHelper.UssdPurchase();
            zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
            webPurchase = new PaymentHelper.WebPurchase();

            String phoneNumber = G.toEnglishDigits(phoneInput.getText().toString());
            String amount = G.toEnglishDigits(amountText.getText().toString());

            // validateInput checks paymentWay for null before this switch, which matters because
            // switching on a null String throws NullPointerException.
            if (validateInput()) {
                switch (paymentWay) {
                    // "Mobile" also passes the profile phone stored in G.userPrefs, which may
                    // differ from the number typed as the recipient. "Internet" passes an empty
                    // gateway string and "Zarinpal" passes paymentWay itself. A paymentWay outside
                    // these four strings matches no case, and the submit does nothing.
                    case "Mobile":
                        String phone = G.toEnglishDigits(G.userPrefs.getString("phone", ""));
                        webPurchase.buyInternetPackage(packageId, phoneNumber, email, phone);
                        break;
                    case "USSD":
                        ussdPurchase.internetPackageUssd(selectedUssdCode, phoneNumber, amount);
                        break;
                    case "Internet":
                        zarinpalPurchase.buyInternetPackageWithGateway(packageId, phoneNumber, email, "");
                        break;
                    case "Zarinpal":
                        zarinpalPurchase.buyInternetPackageWithGateway(packageId, phoneNumber, email, paymentWay);
                        break;
                }
            }
        }
    }

    /**
     * Spinner entry: name is the visible label returned by toString, and value is the packed
     * "id|price|ussdCode" string read in onItemSelected.
     */
    class PackageOption {
        String name, value;

        public PackageOption(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Code 200 marks a return from a payment screen, which is verified by
        // PaymentHelper.orderHash. Any other code with RESULT_OK is taken as the contact picker's
        // answer.
        if (reqCode == 200) {
            if (resultCode == RESULT_OK) {
                verifyPayment(PaymentHelper.orderHash);
            } else {
                Toast.makeText(this, getString(R.string.pay_not_complete),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == RESULT_OK) {
            Uri contactData = data.getData();
            // The picked contact's _ID from the first row is used to look up its phone rows. Only
            // the first phone row is read; if the contact has none, number stays "" and
            // setPhoneNumber clears the field.
            Cursor c = managedQuery(contactData, null, null, null, null);

            String name = "";
            String number = "";
            ContentResolver cr = getContentResolver();
            if (c.moveToFirst()) {
                String contactId =
                        c.getString(
                                c.getColumnIndexOrThrow(ContactsContract.Contacts._ID)
                        );
                Cursor cursorPhone = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId},
                        null);

                if (cursorPhone.moveToFirst()) {
                    int nameIndex = cursorPhone.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                    int numberIndex = cursorPhone.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER);
                    name = cursorPhone.getString(nameIndex);
                    number = cursorPhone.getString(numberIndex);
                }
                G.logDebug("Select Contact Result : name " + name + " number : " + number);
                setPhoneNumber(number);
                cursorPhone.close();
            }
        }
    }

    /**
     * Whitespace is removed first, then an international +98 prefix becomes a leading zero. For
     * example, "+98 912 345 6789" becomes "+989123456789" and then "09123456789".
     */
    private void setPhoneNumber(String number) {
        String modifiedNumber;
        G.logDebug(number);
        modifiedNumber = number.replaceAll("\\s", "");
        G.logDebug(modifiedNumber);

        if (modifiedNumber.startsWith("+98"))
            modifiedNumber = modifiedNumber.replace("+98", "0");

        phoneInput.setText(modifiedNumber);
        phoneInput.setSelection(modifiedNumber.length());
    }

    /**
     * The verify call POSTs to the endpoint with the transaction id appended and an
     * X-REQUESTED-WITH header. The wait dialog is shown before sending and dismissed in both the
     * success and error callbacks.
     */
    private void verifyPayment(String transactionId) {
        verifyResult = new DialogManager();
        String address = "https://payments.example/services/v3/EasyCharge/verify/" + transactionId;

        HashMap<String, String> map = new HashMap<>();
        map.put("X-REQUESTED-WITH", "XMLHttpRequest");

        showWaitDialog();

        new HttpRequest(address)
                .setMethod(Request.Method.POST)
                .setPriority((byte) 1)
                .setHeaders(map)
                .send(new ServiceCallback() {
                    @Override
                    public void onResponse(final JSONObject result, String rawResult) {
                        Log.d("wstest", "Verify result : __________ " + rawResult);
                        try {
                            // The reply is parsed from rawResult rather than the parsed result.
                            // data.Status is required; Type is optional and falls back to
                            // products.type when absent. Any parse error dismisses the wait dialog
                            // and shows a generic error toast.
                            JSONObject mainObject = new JSONObject(rawResult);
                            verifyResult.transaction = mainObject;
                            JSONObject dataObject = mainObject.getJSONObject("data");
                            String status = dataObject.getString("Status");
                            verifyResult.status = status;
                            String type = dataObject.optString("Type", "unknown");
                            if (type.equals("unknown") && dataObject.has("products"))
                                type = dataObject.getJSONObject("products").getString("type");
                            verifyResult.type = type;
                            // DialogManager builds its dialog from the transaction, status and
                            // type fields filled in just above, so they must be set before
                            // createDialog.
                            Dialog dialog = verifyResult.createDialog(G.currentActivity);
                            waitDialog.dismiss();
                            dialog.show();
                        } catch (Exception e) {
                            waitDialog.dismiss();
                            Log.d("wstest", e.getMessage());
                            Toast.makeText(G.currentActivity, getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String rawError) {
                        Log.d("wstest", "Verify result : __________ " + rawError);
                        waitDialog.dismiss();
                    }
                });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which shows its own message and
     * returns false. The order is: length at least 11, the mtn pattern, the TDLTE prefix rule, the
     * email format if an email is present, and a chosen payment way.
     */
    private boolean validateInput() {
        boolean isValid = false;
        String phone = phoneInput.getText().toString();
        String email = this.email;
        if (phone != null && !TextUtils.isEmpty(phone) && phone.length() >= 11) {
            // The pattern accepts exactly 11 digits: "09", then 3, 0 or 4, then eight digits.
            // "09351234567" passes, while "09121234567" fails when operatorName is "mtn".
            if (operatorName.equals("mtn") && !phone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})"))
                Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u062a\u0644\u0641\u0646 \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u062e\u0637 \u0627\u06cc\u0631\u0627\u0646\u0633\u0644 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
            else if (packageName.contains("TDLTE") && !phone.startsWith("094"))
                Toast.makeText(G.appContext, "\u062e\u0631\u06cc\u062f \u0627\u06cc\u0646 \u0628\u0633\u062a\u0647 \u0641\u0642\u0637 \u0628\u0631\u0627\u06cc \u062e\u0637\u0648\u0637 \u0628\u0627 \u067e\u06cc\u0634 \u0634\u0645\u0627\u0631\u0647 \u06f0\u06f9\u06f4 \u0627\u0645\u06a9\u0627\u0646 \u067e\u0630\u06cc\u0631 \u0645\u06cc \u0628\u0627\u0634\u062f.", Toast.LENGTH_LONG).show();
            else if (!packageName.contains("TDLTE") && phone.startsWith("094"))
                Toast.makeText(G.appContext, "\u062e\u0631\u06cc\u062f \u0627\u06cc\u0646 \u0628\u0633\u062a\u0647 \u0628\u0631\u0627\u06cc \u062e\u0637\u0648\u0637 \u0628\u0627 \u067e\u06cc\u0634 \u0634\u0645\u0627\u0631\u0647 \u06f0\u06f9\u06f4 \u0627\u0645\u06a9\u0627\u0646 \u067e\u0630\u06cc\u0631 \u0646\u0645\u06cc \u0628\u0627\u0634\u062f.", Toast.LENGTH_LONG).show();
            else if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches())
                Toast.makeText(G.appContext, "\u0622\u062f\u0631\u0633 \u0627\u06cc\u0645\u06cc\u0644 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
            else if (paymentWay == null || TextUtils.isEmpty(paymentWay))
                Toast.makeText(G.appContext, "\u0631\u0648\u0634 \u067e\u0631\u062f\u0627\u062e\u062a \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_LONG).show();
            else
                isValid = true;
        } else {
            Toast.makeText(G.appContext, "\u0634\u0645\u0627\u0631\u0647 \u0648\u0627\u0631\u062f \u0634\u062f\u0647 \u0635\u062d\u06cc\u062d \u0646\u06cc\u0633\u062a.", Toast.LENGTH_LONG).show();
        }
        return isValid;
    }

    /**
     * The dialog is kept in a field so the network callbacks can dismiss it. It cannot be
     * cancelled by back or an outside touch, so it stays up until a callback dismisses it.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * The request code is not checked, so any granted first permission launches the contact picker
     * with a fresh request code, the same way the click handler does.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // results are empty when the permission request was cancelled
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            try {
                this.requestCode++;
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, this.requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                G.
                        showToast(this.getString(R.string.unknown_error));

                ACRA.getErrorReporter().putCustomData("Handled",
                        "Handled Error in client side ");
                ACRA.getErrorReporter().handleException(e);
            }
        } else {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Screen that collects a phone number and an optional email, in setup mode when started without a
 * "move" extra and in edit mode otherwise. onCreate shows or hides widgets per mode, fills the
 * fields from G.userPrefs, and in setup mode may show a storage permission dialog whose result
 * reaches onRequestPermissionsResult. onClick handles the bar logo, the info icon and save. Save
 * validates the inputs, commits them to G.userPrefs, and writes the operator to the
 * "select_operator" prefs, taken from the spinner in edit mode or derived from the SIM operator
 * name or the number prefix in setup mode.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.network.SdkVersionChecker;

import ir.aftabcharge.app.R;

@SuppressWarnings("ConstantConditions")
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout saveLayout;
    EditText emailInput;
    EditText phoneInput;
    TextView descriptionText;
    TextView simCardText;
    ImageView infoImage;
    Spinner operatorSpinner;
    /**
     * True for first-run setup, where leaving the screen exits the app.
     */
    boolean setupMode = false;
    SharedPreferences.Editor prefEditor;
    SharedPreferences operatorPrefs;
    SharedPreferences.Editor operatorEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Check setup mode
        setupMode = !getIntent().hasExtra("move");

        //Set content view
        setContentView(R.layout.activity_user_info);
        // Must follow setContentView and super.onCreate; logoText, drawerIcon and the other bar
        // views used below are null until it runs.
        setupActionBar();
        operatorPrefs = getSharedPreferences("select_operator", Context.MODE_PRIVATE);
        operatorEditor = operatorPrefs.edit();

        //Init items & widgets
        emailInput = (EditText) findViewById(R.id.editEmail);
        phoneInput = (EditText) findViewById(R.id.editPhone);
        descriptionText = (TextView) findViewById(R.id.txtDescription);
        simCardText = (TextView) findViewById(R.id.txtActivatedSimCard);
        operatorSpinner = (Spinner) findViewById(R.id.spinOperators);
        saveLayout = (LinearLayout) findViewById(R.id.layoutSave);
        infoImage = (ImageView) findViewById(R.id.imgInformation);

        //Get user info if user info saved before
        String email = G.userPrefs.getString("email", null);
        // Both values are read here but fill the fields only when both are non-null.
        String phone = G.userPrefs.getString("phone", null);

        //Options for edit mode (settings)
        if (!setupMode) {

            logoText.setText(G.resources.getString(R.string.settings));

            // The saved "operator" value is looked up in this array, so stored labels and these
            // four strings must match exactly; the first label is the default.
            String[] operators = new String[]{"همراه اول", "ایرانسل", "رایتل", "تالیا"};
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_layout, R.id.txtSpinner, operators);
            operatorSpinner.setAdapter(adapter);
            SharedPreferences shared = G.appContext.getSharedPreferences("select_operator", Context.MODE_PRIVATE);
            String operator = shared.getString("operator", "همراه اول");
            operatorSpinner.setSelection(adapter.getPosition(operator));
        }

        //Options for setup mode
        else {
            // Setup mode shows only the phone field; the logo text becomes the close-app label
            // because tapping it ends the process.
            descriptionText.setText(G.resources.getString(R.string.set_phone_number_description));
            logoText.setText(G.resources.getString(R.string.closeApp));
            emailInput.setVisibility(View.GONE);
            operatorSpinner.setVisibility(View.GONE);
            simCardText.setVisibility(View.GONE);
            infoImage.setVisibility(View.GONE);

            //Ask user to give "Storage Permission"
            SdkVersionChecker sdk = new SdkVersionChecker();
            // The permission dialog appears only while user info has not yet been saved.
            if (sdk.isMarshmallowOrNewer() && !(G.isUserInfoSaved())) {
                Log.i("LOG", "Asking Permission, Now");

                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_need_permission);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                Button understand = (Button) dialog.findViewById(R.id.btnUnderstand);
                understand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The request uses code 100; onRequestPermissionsResult acts on the first
                        // grant result whatever the code.
                        dialog.dismiss();
                        //Ask user to allow the access permission
                        ActivityCompat.requestPermissions(UserInfoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                    }
                });
            }
        }


        // A back arrow replaces the drawer icon, and the logo, info icon and save layout all route
        // to onClick.
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);
        infoImage.setOnClickListener(this);

        if ((email != null) && (phone != null)) {
            emailInput.setText(email);
            phoneInput.setText(phone);
            // Puts the caret after the last digit of the prefilled number.
            phoneInput.setSelection(phone.length());
        }
        saveLayout.setOnClickListener(this);
    }

    /**
     * In setup mode this also starts DashboardActivity; in edit mode finishing alone returns to
     * whatever launched this screen.
     */
    private void exitToDashboard() {
        finish();
        if (setupMode) {
            Intent intent = new Intent(this, DashboardActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The logo acts as back, and in setup mode System.exit ends the whole process.
        if (id == R.id.actionbarLogo) {
            finish();
            if (setupMode)
                System.exit(0);
        }
        if (id == R.id.imgInformation) {
            showInformationDialog();
        }
        if (id == R.id.layoutSave) {
            // The saved flag is set and the screen left only when validation passes and the
            // synchronous commit returns true; a failed commit keeps the screen open.
            if (validateInputs()) {
                prefEditor = G.userPrefs.edit();
                prefEditor.putString("email", "" + emailInput.getText().toString());
                prefEditor.putString("phone", phoneInput.getText().toString());
                if (prefEditor.commit()) {
                    Log.i("LOG", "Don't Need Ask Permission");
                    G.setUserInfoSaved(true);
                    Toast.makeText(G.appContext, "ذخیره اطلاعات انجام شد."
                            , Toast.LENGTH_LONG).show();
                    exitToDashboard();
                }
            }

            // The operator prefs below are written on every save tap, independent of the
            // validation result above.
            if (!setupMode) {
                operatorEditor.putBoolean("is_rightel", false);
                operatorEditor.putString("operator", "" + operatorSpinner.getSelectedItem());
                operatorEditor.apply();
            } else {
                TelephonyManager telMgr = (TelephonyManager) G.appContext.getSystemService
                        (Context.TELEPHONY_SERVICE);
                // The four substring checks on the SIM operator name take precedence; only when
                // none matches does the typed number's prefix decide.
                String operatorName = telMgr.getSimOperatorName();
                if (operatorName != null) {
                    String operator;
                    if (operatorName.contains("MCI"))
                        operator = "همراه اول";
                    else if (operatorName.contains("MTN"))
                        operator = "ایرانسل";
                    else if (operatorName.contains("RTL"))
                        operator = "رایتل";
                    else if (operatorName.contains("TAL"))
                        operator = "تالیا";
                    else {
                        String mobileNum = phoneInput.getText().toString();
                        // Order matters: "0932" must be tested before "093", which would also
                        // match it. For example, 09321234567 gets the same label as the TAL case,
                        // 09351234567 the MTN label, and 09121234567 falls through to the first
                        // label.
                        if (mobileNum.startsWith("092")) {
                            operator = "رایتل";
                        } else if (mobileNum.startsWith("0932")) {
                            operator = "تالیا";
                        } else if (mobileNum.startsWith("093") || mobileNum.startsWith("094") || mobileNum.startsWith("090")) {
                            operator = "ایرانسل";
                        } else {
                            operator = "همراه اول";
                        }
                    }
                    // apply writes asynchronously, so the value may reach disk after
                    // exitToDashboard has already run.
                    operatorEditor.putString("operator", "" + operator);
                    operatorEditor.putBoolean("is_rightel", false);
                    operatorEditor.apply();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; an empty array,
        // as on a cancelled request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            //Init storage & initiate database
            G.initStorage(G.appContext);
            G.openDatabase();
        } else {
            Toast.makeText(this, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Email is optional and the phone number is required; the first failure shows a toast and
     * returns false.
     */
    private boolean validateInputs() {
        {

            String email = emailInput.getText().toString();
            // Only spaces are removed, so an entry of spaces alone is cleared and accepted, and an
            // empty string is saved as the email.
            if (email.replaceAll(" +", "").length() == 0) {
                emailInput.setText("");
            } else {
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(G.appContext,
                            "آدرس ایمیل صحیح وارد نشده است،لطفا" +
                                    " ایمیل خود را چک کنید و یا خالی بگذارید."
                            , Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        }


        {

            String mobile = phoneInput.getText().toString();
            // The pattern needs exactly 11 digits: 0, then 9, then one of 0, 1, 2, 3, 4 or 9, then
            // eight more digits. For example, 09121234567 passes, while 09512345678 fails on the 5
            // and 9121234567 fails for lacking the leading 0.
            if (mobile == null || TextUtils.isEmpty(mobile) || !mobile.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
                Toast.makeText(G.appContext
                        , "شماره موبایل را صحیح وارد نکرده اید.", Toast.LENGTH_LONG).show();
                return false;
            }
        }


        return true;
    }

}

/*
 * Shows the three operator buttons and opens either an operator's service list or its
 * internet-package screen, depending on the screen title passed in. onCreate stores that title in
 * activityName, sizes the buttons as squares from the screen width, and registers this activity as
 * the click listener for the buttons and the action-bar logo. onClick then uses activityName to
 * pick a route. Both routes derive the operator key from the tapped button's resource name and
 * read that operator's entry from the JSON text in G.operatorServicesJson. If a disable flag is
 * stored in shared preferences, a blocking dialog is shown as well.
 */
package com.brineno.app.charge.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;

import ir.aftabcharge.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Title received through the "activity_name" extra and shown in the action bar. It stays empty
     * when no extras arrive, and an empty title sends every button tap to the package screens.
     */
    String activityName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators);
        setupActionBar();


        // The app-wide disable flag and its message live in the "disable_preferences" file. When
        // the flag is set, the dialog shows the stored message (empty by default), and the rest of
        // the setup still runs.
        final SharedPreferences disable_app_prefs = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        boolean app_disabled = disable_app_prefs.getBoolean("disable", false);
        if (app_disabled) {
            String message = disable_app_prefs.getString("error_message", "");
            showBlockingDialog(message);
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activityName = extras.getString("activity_name");
        }
        logoText.setText(activityName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // square operator buttons: half the screen width minus one and a half times the left padding
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        // Example: a 1080 px wide screen with 40 px left padding gives 540 - 60 = 480 px per side.
        int result = (int) (screenWidth * 0.5);

        LinearLayout root = (LinearLayout) findViewById(R.id.contentRoot);
        int viewPaddingLeft = root.getPaddingLeft();
        result = result - (int) (viewPaddingLeft * 1.5);

        String[] operators = new String[]{"Mci", "Mtn", "Rtl"};
        for (String operator : operators) {
            // buttons are looked up by their resource name, e.g. "btnMci"
            int resID = getResources().getIdentifier("btn" + operator, "id", getPackageName());

            // A result of 0 means no view id with that name exists, so that operator's button is
            // not set up.
            if (resID != 0) {
                Button btnOperator = (Button) findViewById(resID);
                btnOperator.setOnClickListener(this);
                btnOperator.getLayoutParams().width = result;
                // The button's layout params are replaced by a fresh result-by-result LinearLayout
                // params object, which makes the button square.
                btnOperator.setLayoutParams(new LinearLayout.LayoutParams(result, result));
            }
        }


        // The logo shares onClick with the buttons, where its id is checked first so that it
        // closes the screen.
        logoLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
        // Every tap, the logo included, gives a 30 ms vibration before any routing.
        vibrator.vibrate(30);

        if (v.getId() == R.id.actionbarLogo) {
            finish();
            return;
        }

        // Routing depends only on whether the title matches the operator_services string resource.
        // Any other title opens the package screens.
        if (activityName.equals(G.appContext.getString(R.string.operator_services))) {
            openOperatorServices(v);
            return;
        }

        openOperatorPackages(v);


    }


    private void openOperatorServices(View v) {
        // The operator key comes from the view's resource name, e.g. "btnRtl" gives "rtl".
        String resourceName = getResources().getResourceEntryName(v.getId());

        // "btnMci" becomes "mci", which must be a top-level key of G.operatorServicesJson.
        String operatorName = resourceName.replace("btn", "");
        operatorName = operatorName.toLowerCase();
        Log.i("LOG", "operator name is: " + operatorName);
        try {
            JSONObject operatorServicesJson = new JSONObject(G.operatorServicesJson);
            // If the key is missing or is not an object, getJSONObject throws, the catch block
            // logs the error, and nothing opens.
            JSONObject operatorDetail = operatorServicesJson.getJSONObject(operatorName);

            Log.i("LOG", (operatorName + " services are: " + operatorDetail));

            if (operatorDetail != null) {
                Intent myIntent = new Intent(getBaseContext(), OperatorsServicesActivity.class);
                // The operator's whole subtree is passed as a string, and
                // OperatorsServicesActivity parses it again into list items.
                myIntent.putExtra("operatorServices", operatorDetail.toString());
                myIntent.putExtra("operatorName", operatorName);
                startActivity(myIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException in goToOperatorServicesActivity (in operators activity): ", e);
        }

    }


    private void openOperatorPackages(View v) {
        // The Mtn button opens its own activity with no extras. Rtl and Mci share
        // InternetPackagesActivity.
        if (v.getId() == R.id.btnMtn) {
            startActivity(new Intent(G.currentActivity, MtnPackageActivity.class));
        }
        if (v.getId() == R.id.btnRtl || v.getId() == R.id.btnMci) {
            try {
                Intent myIntent = new Intent(G.currentActivity, InternetPackagesActivity.class);
                String resourceName = getResources().getResourceEntryName(v.getId());

                String operatorName = resourceName.replace("btn", "");
                operatorName = operatorName.toLowerCase();
                // The title comes from a string resource named exactly after the operator key,
                // e.g. "mci".
                int resourceId = getResources().getIdentifier(operatorName, "string", getPackageName());
                String title = getResources().getString(resourceId);

                JSONObject operatorServicesJson = new JSONObject(G.operatorServicesJson);
                JSONObject operatorDetail = operatorServicesJson.getJSONObject(operatorName);
                // The nested object under this fixed key in the operator's entry is sent as the
                // "values" extra. A missing key ends in the catch block, and no screen opens.
                JSONObject operatorValues = operatorDetail.getJSONObject("\u0628\u0633\u062a\u0647 \u0647\u0627\u06cc \u0627\u06cc\u0646\u062a\u0631\u0646\u062a");

                myIntent.putExtra("operatorName", operatorName);
                myIntent.putExtra("title", title);
                myIntent.putExtra("values", operatorValues.toString());
                startActivity(myIntent);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "JSONException in goToInternetPackagesActivity (in operators activity): ", e);
            }
        }
    }


}

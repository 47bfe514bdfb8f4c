/*
 * Asks for runtime permissions on behalf of another screen and then performs the action that
 * needed them. onResume reads the request details from the extras and chooses a permission set by
 * "service". It also sets G.currentActivity to this activity, so the static request methods
 * address it and the result returns to onRequestPermissionsResult. There, depending on the
 * service, it dials an operator code, sets up storage and the database, or submits a USSD payment
 * through PaymentHelper. It finishes in every branch, whether access is granted or denied.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.network.PaymentHelper;

import ir.aftabcharge.app.R;

import java.util.Arrays;

public class PermissionsResultActivity extends Activity {

    int amount;
    String service;
    /**
     * The log labels show that this field can also carry a bill id or a package type character.
     */
    String operator;
    String price;
    /**
     * According to the log labels, this field can also carry a payment id, and it is passed that
     * way to billUssd.
     */
    String phoneNumber;

    @Override
    protected void onResume() {
        super.onResume();
        G.currentActivity = this;
        // The extras are read and the request is made on every resume, not just on the first
        // creation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            service = extras.getString("service");
            operator = extras.getString("operator");
            phoneNumber = extras.getString("phoneNumber");
            price = extras.getString("price");
            amount = extras.getInt("amount");

            Log.i("LOG", "service: " + service);
            Log.i("LOG", "operator/billId/packageTypeChar: " + operator);
            Log.i("LOG", "phoneNumber/paymentId: " + phoneNumber);
            Log.i("LOG", "price: " + price);
            Log.i("LOG", "amount: " + amount);

            // "operatorsServices" asks for CALL_PHONE only. "simple_permission" asks for storage
            // write access. "report" asks for storage write access plus READ_SMS. Any other
            // service, such as the payment types handled below, asks for CALL_PHONE plus
            // RECEIVE_SMS.
            switch (service) {
                case "operatorsServices":
                    requestCallPermission();
                    break;

                case "simple_permission":
                    requestStoragePermission();
                    break;

                case "report":
                    requestStorageAndSmsPermissions();
                    break;

                default:
                    requestCallAndSmsPermissions();
                    break;
            }
        }
    }

    public static void requestCallAndSmsPermissions() {
        // All four request methods use request code 100, and the result handler never checks the
        // code. They are static and act on whatever activity G.currentActivity holds.
        ActivityCompat.requestPermissions(G.currentActivity, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.RECEIVE_SMS}, 100);
    }

    public static void requestCallPermission() {
        ActivityCompat.requestPermissions(G.currentActivity, new String[]{Manifest.permission.CALL_PHONE}, 100);
    }

    public static void requestStoragePermission() {
        ActivityCompat.requestPermissions(G.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    public static void requestStorageAndSmsPermissions() {
        ActivityCompat.requestPermissions(G.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_SMS}, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("LOG", "permissions:" + Arrays.toString(permissions));
        // An interrupted request delivers empty arrays, which counts as a denial.
        if (permissions.length == 0) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.i("LOG", "permission 0:" + permissions[0]);
        if (permissions.length > 1) {
            Log.i("LOG", "permission 1:" + permissions[1]);
        }


        // The permissions are checked by index, in the order each request method lists them. The
        // two-permission cases read index 1 and need both permissions granted.
        switch (service) {

            case "operatorsServices":
                // Access is confirmed with checkSelfPermission rather than by reading
                // grantResults.
                if (ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    // dial the operator's service code; '#' has to be encoded in a tel: uri
                    Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + operator.replace("#", Uri.encode("#"))));
                    // The call is started from G.currentActivity, which is this activity after
                    // onResume.
                    G.currentActivity.startActivityForResult(in, 1);
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                    finish();

                } else {
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            case "simple_permission":
                if (ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                    // Storage is set up and the database opened only once write access is
                    // confirmed.
                    G.initStorage(G.appContext);
                    G.openDatabase();
                    finish();
                } else {
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            case "report":
                if (ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                    G.initStorage(G.appContext);
                    G.openDatabase();
                    finish();
                } else {
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

            default:
                if (ContextCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(G.appContext, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
                    // The payment is submitted before the activity finishes, using the fields read
                    // in onResume.
                    submitPaymentRequest();
                    finish();
                } else {
                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;

        }

    }


    /**
     * Chooses the PaymentHelper call by service. "topup" and "pin" pass phone, operator and price.
     * "bill" passes operator first, then phoneNumber and the int amount. "internetPackage" passes
     * operator before phoneNumber with the price. Any other service submits nothing.
     */
    private void submitPaymentRequest() {
        PaymentHelper.UssdPurchase payment = new PaymentHelper.UssdPurchase();
        switch (service) {
            case "topup":
                payment.topUpUssd(phoneNumber, operator, price);
                break;
            case "pin":
                payment.pinUssd(phoneNumber, operator, price);
                break;
            case "bill":
                payment.billUssd(operator, phoneNumber, amount);
                break;
            case "internetPackage":
                payment.internetPackageUssd(operator, phoneNumber, price);
                break;
            default:
                break;
        }
    }


}

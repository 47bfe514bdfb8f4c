/*
 * Starts purchases of mobile top-ups, products, bill payments and internet packages through three
 * routes. ZarinpalPurchase POSTs an order to a server endpoint and opens the returned payment URL
 * in an outside viewer. WebPurchase sends the same kind of order but passes the returned authority
 * token to ResultsActivity. UssdPurchase builds a USSD dial string locally and dials it, or hands
 * the order to PermissionsResultActivity when call or SMS permission is missing. The two web
 * routes share the static waitDialog and overwrite the static orderHash on every successful reply,
 * and they build dialogs and toasts on G.currentActivity, which must hold an activity when a
 * method or callback runs.
 */
package com.brineno.app.charge.network;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ResultsActivity;

import ir.aftabcharge.app.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds no per-instance state of its own; the three nested classes are created separately and
 * share data only through the static fields below.
 */
public class PaymentHelper {
    /**
     * Set from the reply's "orderHash" key on every successful gateway reply, before the payment
     * page or ResultsActivity is launched, so code that runs after the launch finds the current
     * order here. optString stores an empty string when the key is absent, and nothing in this
     * class ever clears the field.
     */
    public static String orderHash;
    /**
     * Replaced by each showWaitDialog call in both ZarinpalPurchase and WebPurchase; response and
     * error callbacks dismiss whichever dialog the field holds at the moment they run.
     */
    private static Dialog waitDialog;
    /**
     * Read once when the class is initialized, so G.resources must already be set before any
     * nested class first reaches this field. Every request except WebPurchase.topUp sends this
     * value; that method reads the same string resource directly.
     */
    private static String webserviceId = G.resources.getString(R.string.WebserviceID);

    /**
     * Gateway flow that ends in an outside viewer: each method posts one order and, on a "Success"
     * reply, opens paymentInfo.url with ACTION_VIEW. Every method splits on the issuer argument,
     * which decides the issuer parameter sent and, in some methods, how the viewer is launched and
     * under which request code; the remaining parameters match across both branches.
     */
    public static class ZarinpalPurchase {
        /**
         * Sends a top-up order to the topup endpoint. When G.isNetworkAvailable is false it only
         * shows a toast. With issuer "Zarinpal" the payment page is opened with request code 202,
         * so a result comes back to the current activity. Any other issuer string is forwarded
         * unchanged and the page is started in a new task with no result. issuer must not be null,
         * because equals is called on it.
         */
        public void topUpWithGateway(String cellNumber, String type, String amount, String email, String issuer) {
            if (G.isNetworkAvailable()) {
                // The comparison is exact and case-sensitive: "zarinpal" takes the other branch
                // and is forwarded as typed.
                if (issuer.equals("Zarinpal")) {
                    // Shown before the request goes out, so the dialog exists when a callback
                    // dismisses it. It cannot be cancelled by the user, so every callback path
                    // below has to dismiss it.
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    postParams.put("type", type);
                    // Thousands separators are removed before the digits are normalized, so
                    // "10,000" is sent as "10000". The leading "" + does not change the value,
                    // because toEnglishDigits already returns a string here.
                    postParams.put("amount", "" + G.toEnglishDigits(amount.replace(",", "")));
                    // The number is digit-normalized but otherwise sent as typed, leading zero
                    // included.
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    // The caller's issuer is not sent in this branch. The server receives
                    // "ZarinpalApp" when G.isPackageInstalled reports the package
                    // "com.zarinpal.ewallets", and "Zarinpal" otherwise.
                    if (G.isPackageInstalled("com.zarinpal.ewallets"))
                        postParams.put("issuer", "ZarinpalApp");
                    else
                        postParams.put("issuer", "Zarinpal");
                    // These output and redirect flags are the same in every request of this class.
                    // WebPurchase requests differ by asking for "json" as the second output type
                    // and by adding paymentDetails.
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    // The script version is the app's version name prefixed with "Android-".
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    // X-REQUESTED-WITH: XMLHttpRequest is the usual marker of a script-issued
                    // request and is sent with the form parameters on every call in this file.
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    // The builder is filled before send, which receives the callback that later
                    // gets either the reply or an error.
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/topup")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                // Parses rawResponse itself and ignores the response argument. Any
                                // status other than "Success", including a missing status key,
                                // counts as a failure.
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    // The whole raw reply is written to the info log, including
                                    // the order hash and payment URL.
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        // A missing status key becomes "", so such a reply goes to
                                        // the failure branch instead of throwing.
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            // getJSONObject throws when paymentInfo is absent,
                                            // which lands in the catch block below. A missing url
                                            // inside it yields an empty string instead.
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            // Stored before the viewer starts, so code that runs
                                            // once the page returns reads this order's hash from
                                            // the shared field.
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // The dialog is dismissed before the launch. If the
                                            // launch throws, for example because no activity can
                                            // view the URL, the catch block runs and shows the
                                            // generic error.
                                            waitDialog.dismiss();
                                            // Request code 202 is used only by this branch. The
                                            // bill branch uses 201 and both branches of the
                                            // product and internet package methods use 200, so a
                                            // result handler can tell the flows apart by code.
                                            G.currentActivity.startActivityForResult(intent, 202);
                                        } else {
                                            waitDialog.dismiss();
                                            // getString throws when errorMessage is missing, so a
                                            // failure reply without it ends in the generic
                                            // app_error toast rather than a server message.
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        // Any exception from parsing or launching ends here: the
                                        // dialog is removed and only the generic app_error text is
                                        // shown, without the exception being logged.
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    // Network and server failures are only logged with their
                                    // message. errorCode is not read, and the user sees the same
                                    // generic toast as for a parse failure.
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                } else {
                    // Same order as the Zarinpal branch, except that the caller's issuer string is
                    // forwarded and the page is launched differently on success.
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    postParams.put("type", type);
                    // Same separator stripping and digit normalization as above, for example
                    // "2,500" becomes "2500".
                    postParams.put("amount", G.toEnglishDigits(amount.replace(",", "")));
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    // The issuer is forwarded exactly as passed; this code does not check that the
                    // server accepts it.
                    postParams.put("issuer", issuer);
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/topup")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                // On success this branch opens the page without a result code. The
                                // failure and exception paths are the same as in the Zarinpal
                                // branch.
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // FLAG_ACTIVITY_NEW_TASK starts the viewer as its own
                                            // task. Because it is launched with startActivity, no
                                            // result returns to the app from this branch.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            waitDialog.dismiss();
                                            // Only this branch and the non-Zarinpal bill branch
                                            // launch the page without a request code.
                                            G.currentActivity.startActivity(intent);
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        // Unlike the other catch blocks in ZarinpalPurchase, this
                                        // one logs the exception before showing the generic toast.
                                        Log.i("LOG", "exception in buy again: ", e);
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Errors are handled the same way as in the Zarinpal branch: log
                                // the message, show a toast, dismiss the dialog.
                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                }
            } else {
                // Without a network only a two-line toast appears. No dialog is created, no
                // request is sent and orderHash is left unchanged.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Orders a product by id from the BuyProduct endpoint. No amount is sent, so the price
         * comes from the server side. On success both issuer branches open the page with request
         * code 200 through startActivityForResult, and they differ only in the issuer parameter.
         */
        public void buyProductWithGateway(String cellNumber, String productId, String email, String issuer) {
            if (G.isNetworkAvailable()) {
                if (issuer.equals("Zarinpal")) {
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    // productId is sent as passed, without the digit normalization applied to the
                    // cell number.
                    postParams.put("productId", productId);
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    // Same installed-app check as in topUpWithGateway, replacing the caller's
                    // issuer.
                    if (G.isPackageInstalled("com.zarinpal.ewallets"))
                        postParams.put("issuer", "ZarinpalApp");
                    else
                        postParams.put("issuer", "Zarinpal");
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    // Only the endpoint path and the id parameter differ from the top-up request.
                    // The headers, flags and callback handling are the same.
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/BuyProduct")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                // Success opens the returned URL for a result. Failures show
                                // either the server's errorMessage or the generic text.
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // Request code 200 is shared with
                                            // buyInternetPackageWithGateway, so results from those
                                            // two flows arrive under the same code.
                                            G.currentActivity.startActivityForResult(intent, 200);
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                } else {
                    // In this method the non-Zarinpal branch behaves the same on success as the
                    // Zarinpal one, including request code 200 and the absence of a task flag.
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    postParams.put("productId", productId);
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    // The caller's issuer string is forwarded here in place of the installed-app
                    // check.
                    postParams.put("issuer", issuer);
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/BuyProduct")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                // Same reply handling as the Zarinpal branch of this method.
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            G.currentActivity.startActivityForResult(intent, 200);
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                }
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Pays a bill identified by billId and payId through the bill endpoint, without sending an
         * amount. With issuer "Zarinpal" the page opens with request code 201. With any other
         * issuer it is started with plain startActivity: no request code and no
         * FLAG_ACTIVITY_NEW_TASK.
         */
        public void payBillWithGateway(String cellNumber, String billId, String payId, String email, String issuer) {
            if (G.isNetworkAvailable()) {
                if (issuer.equals("Zarinpal")) {
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    postParams.put("billId", billId);
                    // The caller's payId is sent under the key "paymentId".
                    postParams.put("paymentId", payId);
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    if (G.isPackageInstalled("com.zarinpal.ewallets"))
                        postParams.put("issuer", "ZarinpalApp");
                    else
                        postParams.put("issuer", "Zarinpal");
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    // The bill endpoint receives the bill and payment ids in place of an amount or
                    // product id.
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/bill")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // 201 appears only here, so a result under that code
                                            // can only come from a Zarinpal bill payment.
                                            G.currentActivity.startActivityForResult(intent, 201);
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                } else {
                    // The non-Zarinpal bill branch forwards the issuer and differs from the
                    // Zarinpal branch only in how the page is launched.
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    postParams.put("billId", billId);
                    postParams.put("paymentId", payId);
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    postParams.put("issuer", issuer);
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/bill")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // Started without a request code, so onActivityResult
                                            // is never called for this flow.
                                            G.currentActivity.startActivity(intent);
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                }
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The package id comes first and the cell number second, an order that differs from the
         * other gateway methods. Posts to the internetRecharge endpoint, and both branches open
         * the page with request code 200.
         */
        public void buyInternetPackageWithGateway(String packageId, String cellNumber, String email, String issuer) {
            if (G.isNetworkAvailable()) {
                if (issuer.equals("Zarinpal")) {
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    // packageId is sent as passed, with no digit normalization.
                    postParams.put("packageId", packageId);
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    if (G.isPackageInstalled("com.zarinpal.ewallets"))
                        postParams.put("issuer", "ZarinpalApp");
                    else
                        postParams.put("issuer", "Zarinpal");
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    // Apart from the endpoint and the packageId key, this request matches the
                    // product request.
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/internetRecharge")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // Same request code as buyProductWithGateway, 200.
                                            G.currentActivity.startActivityForResult(intent, 200);
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                } else {
                    // The non-Zarinpal branch differs only in forwarding the caller's issuer.
                    showWaitDialog();
                    Map<String, String> postParams = new HashMap<>();
                    postParams.put("packageId", packageId);
                    postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                    postParams.put("webserviceId", webserviceId);
                    postParams.put("email", email);
                    postParams.put("redirectUrl", G.purchaseUrl);
                    postParams.put("issuer", issuer);
                    postParams.put("firstOutputType", "json");
                    postParams.put("secondOutputType", "get");
                    postParams.put("redirectToPage", "True");
                    postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequest("https://recharge.example/services/v3/EasyCharge/internetRecharge")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(postParams)
                            .setHeaders(headers)
                            .send(new ServiceCallback() {
                                @Override
                                public void onResponse(JSONObject response, String rawResponse) {
                                    Log.i("LOG", rawResponse);
                                    try {
                                        JSONObject jsonObject = new JSONObject(rawResponse);
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            String url = jsonObject.getJSONObject("paymentInfo").optString("url");
                                            orderHash = jsonObject.optString("orderHash");
                                            Uri uri = Uri.parse(url);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // Launched for a result under code 200, like the
                                            // Zarinpal branch above.
                                            G.currentActivity.startActivityForResult(intent, 200);
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("LOG", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                }
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Creates a new dialog on G.currentActivity at each call and stores it in the shared
         * static field, replacing any earlier reference. FEATURE_NO_TITLE is requested before
         * setContentView, because Android requires window features to be set before content.
         */
        private void showWaitDialog() {
            waitDialog = new Dialog(G.currentActivity);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Neither the back key nor an outside tap closes it, so only the request callbacks
            // remove it.
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setContentView(R.layout.dialog_wait);
            waitDialog.show();
        }
    }

    /**
     * Server flow that does not open a page itself: it passes the gateway's authority token to
     * ResultsActivity. Every method sends issuer "PecMpl", asks for "json" as the second output
     * type, requests paymentDetails and routes each reply through handleResponse. The operating
     * cell number is sent as passed, next to the normalized cell number.
     */
    public static class WebPurchase {
        /**
         * The parameters run type, amount, cellNumber, operatingCellNumber, email, which is not
         * the order of topUpWithGateway, so callers moving between routes must reorder their
         * arguments.
         */
        public void topUp(String type, String amount, String cellNumber, String operatingCellNumber, String email) {
            if (G.isNetworkAvailable()) {
                // Shown before the request; the error callback or handleResponse dismisses it.
                showWaitDialog();
                Map<String, String> postParams = new HashMap<>();
                postParams.put("type", type);
                // For example "25,000" is sent as "25000". The trailing "" does not change the
                // value.
                postParams.put("amount", G.toEnglishDigits(amount.replace(",", "")) + "");

                postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                // Not passed through G.toEnglishDigits, unlike cellphone.
                postParams.put("operatingCellphone", operatingCellNumber);
                postParams.put("email", email);
                // Reads the same resource as the webserviceId field, so the value sent is the
                // same.
                postParams.put("webserviceId", G.resources.getString(R.string.WebserviceID));
                postParams.put("redirectUrl", G.purchaseUrl);
                // The issuer is fixed for this class, which is why the methods take no issuer
                // argument.
                postParams.put("issuer", "PecMpl");
                postParams.put("firstOutputType", "json");
                postParams.put("secondOutputType", "json");
                postParams.put("redirectToPage", "True");
                postParams.put("redirectToPage", "True");
                // handleResponse reads paymentInfo.paymentGateway.authority from the reply. A
                // successful reply without that object ends in the generic error.
                postParams.put("paymentDetails", "True");
                postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequest("https://recharge.example/services/v3/EasyCharge/topup")
                        .setMethod(Request.Method.POST)
                        .setPriority((byte) 1)
                        .setParams(postParams)
                        .setHeaders(headers)
                        .send(new ServiceCallback() {
                            @Override
                            public void onResponse(JSONObject response, String rawResponse) {
                                // Success and failure replies both go through handleResponse, so
                                // all four WebPurchase methods share one result path.
                                handleResponse(rawResponse);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                // Only the message is logged. The dialog is dismissed after the
                                // toast.
                                Log.i("LOG", "error___________________________________________" + errorMessage);
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else {
                // No dialog is created and nothing is sent while offline.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The parameters are inserted in a different order than in the other methods. A HashMap
         * does not keep insertion order, so the resulting map is equivalent.
         */
        public void buyProduct(String productId, String cellNumber, String operatingCellNumber, String email) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                Map<String, String> postParams = new HashMap<>();
                // Sent without digit normalization, as in the gateway version.
                postParams.put("productId", productId);

                postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                postParams.put("webserviceId", webserviceId);
                postParams.put("email", email);
                postParams.put("redirectUrl", G.purchaseUrl);
                postParams.put("firstOutputType", "json");
                postParams.put("redirectToPage", "True");
                postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                postParams.put("operatingCellphone", operatingCellNumber);
                // Same fixed issuer as the other WebPurchase methods.
                postParams.put("issuer", "PecMpl");
                postParams.put("secondOutputType", "json");
                postParams.put("paymentDetails", "True");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                // Posts to the same BuyProduct endpoint as buyProductWithGateway, with the extra
                // WebPurchase parameters.
                new HttpRequest("https://recharge.example/services/v3/EasyCharge/BuyProduct")
                        .setMethod(Request.Method.POST)
                        .setPriority((byte) 1)
                        .setParams(postParams)
                        .setHeaders(headers)
                        .send(new ServiceCallback() {
                            @Override
                            public void onResponse(JSONObject response, String rawResponse) {
                                handleResponse(rawResponse);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.i("LOG", "error___________________________________________" + errorMessage);
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * email comes before operatingCellNumber here, the reverse of topUp and buyProduct.
         */
        public void payBill(String billId, String paymentId, String cellNumber, String email, String operatingCellNumber) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                Map<String, String> postParams = new HashMap<>();
                // Bill and payment ids are sent as passed, without digit normalization.
                postParams.put("billId", billId);
                postParams.put("paymentId", paymentId);
                postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                postParams.put("webserviceId", webserviceId);
                postParams.put("email", email);
                postParams.put("redirectUrl", G.purchaseUrl);
                postParams.put("operatingCellphone", operatingCellNumber);
                postParams.put("issuer", "PecMpl");
                postParams.put("firstOutputType", "json");
                postParams.put("secondOutputType", "json");
                postParams.put("redirectToPage", "True");
                postParams.put("paymentDetails", "True");
                postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                // Posts to the same bill endpoint as payBillWithGateway.
                new HttpRequest("https://recharge.example/services/v3/EasyCharge/bill")
                        .setMethod(Request.Method.POST)
                        .setPriority((byte) 1)
                        .setParams(postParams)
                        .setHeaders(headers)
                        .send(new ServiceCallback() {
                            @Override
                            public void onResponse(JSONObject response, String rawResponse) {
                                handleResponse(rawResponse);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.i("LOG", "error___________________________________________" + errorMessage);
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Argument order is packageId, cellNumber, email, operatingCellNumber.
         */
        public void buyInternetPackage(String packageId, String cellNumber, String email, String operatingCellNumber) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                Map<String, String> postParams = new HashMap<>();
                postParams.put("packageId", packageId);
                postParams.put("cellphone", G.toEnglishDigits(cellNumber));
                postParams.put("webserviceId", webserviceId);
                postParams.put("email", email);
                postParams.put("redirectUrl", G.purchaseUrl);
                // Sent as passed, like the other operating numbers.
                postParams.put("operatingCellphone", operatingCellNumber);
                postParams.put("issuer", "PecMpl");
                postParams.put("firstOutputType", "json");
                postParams.put("secondOutputType", "json");
                postParams.put("redirectToPage", "True");
                postParams.put("paymentDetails", "True");
                postParams.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                // Posts to the same internetRecharge endpoint as the gateway method.
                new HttpRequest("https://recharge.example/services/v3/EasyCharge/internetRecharge")
                        .setMethod(Request.Method.POST)
                        .setPriority((byte) 1)
                        .setParams(postParams)
                        .setHeaders(headers)
                        .send(new ServiceCallback() {
                            @Override
                            public void onResponse(JSONObject response, String rawResponse) {
                                handleResponse(rawResponse);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.i("LOG", "error___________________________________________" + errorMessage);
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * On a "Success" reply, stores orderHash, reads the authority token from
         * paymentInfo.paymentGateway and starts ResultsActivity with the extras "Token" and
         * "OrderHash" under request code 1. Any other status shows the server's errorMessage. Any
         * parse failure, such as a missing paymentInfo or paymentGateway object, dismisses the
         * dialog and shows the generic message.
         */
        private void handleResponse(String rawResponse) {
            Log.i("LOG", rawResponse);
            try {
                JSONObject jsonObject = new JSONObject(rawResponse);
                // A missing status is treated as a failure rather than an exception.
                String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                if (status.equals("Success")) {
                    Log.i("LOG", "in success");
                    // The URL is only read and logged here; this flow never opens it.
                    String url = jsonObject.getJSONObject("paymentInfo").optString("url");

                    Log.i("LOG", "url: " + url);
                    // Written to the shared field before ResultsActivity starts, and also passed
                    // as an extra.
                    orderHash = jsonObject.optString("orderHash");
                    Log.i("LOG", "orderhash: " + orderHash);
                    Uri.parse(url);
                    // Dismissed before the token is read. If paymentGateway is missing, the throw
                    // comes after this and the catch block dismisses the dialog again.
                    waitDialog.dismiss();
                    // optString yields an empty token when authority is absent, and
                    // ResultsActivity is still started with that empty value.
                    String token = jsonObject.getJSONObject("paymentInfo").getJSONObject("paymentGateway").optString("authority");
                    Log.i("LOG", "authority: " + token);
                    Intent intent = new Intent(G.currentActivity, ResultsActivity.class);
                    intent.putExtra("Token", token);
                    intent.putExtra("OrderHash", orderHash);
                    // Request code 1 is also used by every USSD dial in UssdPurchase, so a result
                    // under 1 can come from either route.
                    G.currentActivity.startActivityForResult(intent, 1);
                } else {
                    waitDialog.dismiss();
                    // A failure reply without errorMessage throws here and ends in the generic
                    // toast.
                    String errorMessage = jsonObject.getString("errorMessage");
                    Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Covers both malformed JSON and missing nested objects.
                waitDialog.dismiss();
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Built the same way as in ZarinpalPurchase and stored in the same static field, so a
         * callback from either class dismisses whichever dialog was created last.
         */
        private void showWaitDialog() {
            waitDialog = new Dialog(G.currentActivity);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setContentView(R.layout.dialog_wait);
            waitDialog.show();
        }
    }

    /**
     * Builds a USSD dial string for the service selected by G.ussdCode: the value "733" picks one
     * layout, and any other value picks the "*788*97*" layout. Fields are fixed-width, zero-padded
     * digit runs joined without separators, so each width matters. Every method dials only when
     * both CALL_PHONE and RECEIVE_SMS are granted, never checks the network and contacts no
     * server.
     */
    public static class UssdPurchase {
        /**
         * Dials a top-up order, using service digit 1 after the padded numeric id. In the 733
         * layout the number loses its leading zero and the amount is padded to six digits. In the
         * other layout the dial string is "*788*97*", padded id, "1", the three-digit operator
         * code, nineteen zeros, the normalized number, then "*", the amount with a 0 appended and
         * "*1#"; for example 5000 gives "*50000*1".
         */
        public void topUpUssd(String cellNumber, String operatorName, String amount) {
            Log.i("LOG", "ussd in purchase: " + G.ussdCode);
            String ussdCode;
            // G.ussdCode must not be null, because equals is called on it. Any value other than
            // "733" uses the 788 layout.
            if (G.ussdCode.equals("733")) {
                // The test runs on the digit-normalized number, but substring drops the first
                // character of the original string, for example "0123456789" becomes "123456789".
                if (G.toEnglishDigits(cellNumber).startsWith("0")) cellNumber = cellNumber.substring(1);
                // Traced with numeric id "12", operator "MCI" and amount 5000: "*733*4*97*" +
                // "000012" + "1" + "1000" + "005000" + number + thirteen zeros + "*1" + "%23". The
                // amount pad is six minus the digit count, so an amount of six or more digits gets
                // no zeros.
                ussdCode = "*733*4*97*" + getPaddedNumericId() + "1" + getOperatorCode(operatorName, "733") + padLeft(G.parseDigits(amount) + "", 6 - G.parseDigits(amount).toString().length()) + G.toEnglishDigits(cellNumber) + padLeft("", 13) + "*1" + Uri.encode("#");
            } else
                ussdCode = "*788*97*" + getPaddedNumericId() + "1" + getOperatorCode(operatorName, "788") + padLeft("", 19) + G.toEnglishDigits(cellNumber) + "*" + G.parseDigits(amount) + "0*1" + Uri.encode("#");

            Log.i("LOG","ussd code: "+ussdCode);
            // Both permissions must be granted together. If either is missing, nothing is dialled,
            // and the order reaches PermissionsResultActivity only after the user taps the button.
            if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                // ACTION_CALL places the call directly and needs CALL_PHONE. The "#" was
                // percent-encoded as "%23" because a raw "#" in a tel: URI would start a fragment.
                G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
            } else {
                // Explains the missing permission instead of requesting it here. Only outside
                // touches are disabled, so the back key can still close the dialog, and then the
                // order is not passed on.
                final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The layout must provide txtDescription and btnUnderstand, or the lookups below
                // fail.
                dialog.setContentView(R.layout.dialog_need_permission);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                // The explanation comes from a string resource, not from the order.
                String txt = G.resources.getString(R.string.call_permission_description);
                ((TextView) dialog.findViewById(R.id.txtDescription)).setText(txt);

                // Copied into a final local because cellNumber may have been reassigned above, and
                // an anonymous listener can capture only effectively final variables. In the 733
                // layout it carries the number without its leading zero.
                final String phoneNumber = cellNumber;
                ((Button) dialog.findViewById(R.id.btnUnderstand)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Passes the operator name, the possibly stripped number and the original
                        // amount string, with 0 as the int amount.
                        startResultActivity("topup", operatorName, phoneNumber, amount, 0);
                    }
                });
            }
        }

        /**
         * Same structure as topUpUssd, with service digit 2. In the 733 layout the stripped number
         * is appended as passed, without digit normalization. The other layout sends no number at
         * all: thirty zeros stand in its place before "*", the amount with a 0 appended and "*1#".
         */
        public void pinUssd(String cellNumber, String operatorName, String amount) {
            Log.i("LOG", G.ussdCode);
            String ussdCode;
            if (G.ussdCode.equals("733")) {
                // Drops the first character of the original string when the normalized number
                // starts with 0.
                if (G.toEnglishDigits(cellNumber).startsWith("0")) cellNumber = cellNumber.substring(1);
                // For amount 20000, padLeft("20000", 1) gives "020000". The number and thirteen
                // zeros follow it, as in topUpUssd.
                ussdCode = "*733*4*97*" + getPaddedNumericId() + "2" + getOperatorCode(operatorName, "733") + padLeft(G.parseDigits(amount) + "", 6 - G.parseDigits(amount).toString().length()) + cellNumber + padLeft("", 13) + "*1" + Uri.encode("#");
            } else
                ussdCode = "*788*97*" + getPaddedNumericId() + "2" + getOperatorCode(operatorName, "788") + padLeft("", 30) + "*" + G.parseDigits(amount) + "0*1" + Uri.encode("#");

            Log.i("LOG", "ussd code: " + ussdCode);
            // Same paired permission check as topUpUssd.
            if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                // Dialled under request code 1, the same code as the other USSD methods.
                G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
            } else {
                final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_need_permission);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                String txt = G.resources.getString(R.string.call_permission_description);
                ((TextView) dialog.findViewById(R.id.txtDescription)).setText(txt);

                // Captured for the listener after the possible leading-zero removal.
                final String phoneNumber = cellNumber;
                ((Button) dialog.findViewById(R.id.btnUnderstand)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Reports service "pin" with the same extras layout as topUpUssd.
                        startResultActivity("pin", operatorName, phoneNumber, amount, 0);
                    }
                });
            }
        }

        /**
         * Pays a bill by USSD with service digit 3. amount is an int here, and amounts over 200000
         * are refused with a toast before any string is built; exactly 200000 is allowed.
         */
        public void billUssd(String billId, String paymentId, int amount) {
            if (amount > 200000) {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.prevent_ussd_high_purchase), Toast.LENGTH_LONG).show();
            } else {
                String ussdCode;
                // The same G.ussdCode switch as the other methods. This method uses no operator
                // code.
                if (G.ussdCode.equals("733")) {
                    // Bill and payment ids are each zero-padded to 13 digits, so billId "12345"
                    // becomes eight zeros followed by "12345", and seven zeros follow them. This
                    // layout does not include the amount. An id longer than 13 digits keeps its
                    // full length.
                    ussdCode = "*733*4*97*" + getPaddedNumericId() + "3" +
                            padLeft(G.toEnglishDigits(billId), 13 - G.toEnglishDigits(billId).length()) +
                            padLeft(G.toEnglishDigits(paymentId), 13 - G.toEnglishDigits(paymentId).length()) + padLeft("", 7) + "*1" + Uri.encode("#");
                } else {
                    // This layout puts three zeros before the two 13-digit ids and four zeros
                    // after them, then "*", the amount with a 0 appended and "*1#". Amount 150000
                    // becomes "*1500000*1%23".
                    ussdCode = "*788*97*" + getPaddedNumericId() + "3" + padLeft("", 3) +
                            padLeft(G.toEnglishDigits(billId), 13 - G.toEnglishDigits(billId).length()) +
                            padLeft(G.toEnglishDigits(paymentId), 13 - G.toEnglishDigits(paymentId).length()) +
                            padLeft("", 4) + "*" + amount + "0" + "*1" + Uri.encode("#");
                }

                Log.i("LOG", "ussd code: " + ussdCode);
                // The bill is dialled only when both permissions are present.
                if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                    G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
                } else {
                    // Same permission dialog as the other USSD methods.
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_need_permission);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    String txt = G.resources.getString(R.string.call_permission_description);
                    ((TextView) dialog.findViewById(R.id.txtDescription)).setText(txt);

                    ((Button) dialog.findViewById(R.id.btnUnderstand)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // The bill id and payment id travel in the operator and phoneNumber
                            // extras, price is empty, and the int amount goes in the amount extra.
                            startResultActivity("bill", billId, paymentId, "", amount);
                        }
                    });
                }
            }
        }

        /**
         * amount is a string here. It is parsed with G.parseDigits both for the 200000 limit and
         * for the amount in the 788 layout.
         */
        public void internetPackageUssd(String packageId, String cellNumber, String amount) {
            // Same limit as billUssd; this toast takes the resource id directly.
            if (G.parseDigits(amount) > 200000)
                Toast.makeText(G.currentActivity, R.string.prevent_ussd_high_purchase, Toast.LENGTH_LONG).show();
            else {
                String ussdCode;
                if (G.ussdCode.equals("733")) {
                    // As in topUpUssd, the first character of the original string is removed.
                    if (G.toEnglishDigits(cellNumber).startsWith("0")) cellNumber = cellNumber.substring(1);
                    // Layout: service digit 4, the package id padded to four digits ("7" becomes
                    // "0007"), the normalized number without its leading zero, then nineteen
                    // zeros. This layout carries neither an amount nor an operator code.
                    ussdCode = "*733*4*97*" + getPaddedNumericId() + "4" + padLeft(G.toEnglishDigits(packageId), 4 - G.toEnglishDigits(packageId).length()) +
                            G.toEnglishDigits(cellNumber) + padLeft("", 19) + "*1" + Uri.encode("#");
                } else {
                    // The other layout pads the package id to three digits ("7" becomes "007"),
                    // adds nineteen zeros and the number with its leading zero kept, then "*", the
                    // amount with a 0 appended and "*1#".
                    ussdCode = "*788*97*" + getPaddedNumericId() + "4" + padLeft(G.toEnglishDigits(packageId),
                            3 - G.toEnglishDigits(packageId).length()) + padLeft("", 19) + G.toEnglishDigits(cellNumber) +
                            "*" + G.parseDigits(amount) + "0" + "*1" + Uri.encode("#");
                }

                Log.i("LOG", "ussd Code: " + ussdCode);
                // Both permissions are required, as in the other USSD methods.
                if (ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                    G.currentActivity.startActivityForResult(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdCode)), 1);
                }
                else {
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_need_permission);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    String txt = G.resources.getString(R.string.call_permission_description);
                    ((TextView) dialog.findViewById(R.id.txtDescription)).setText(txt);

                    // Captured after the possible leading-zero removal, for use in the listener.
                    final String phoneNumber = cellNumber;
                    ((Button) dialog.findViewById(R.id.btnUnderstand)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Service "internetPackage", with the package id, the number, and the
                            // amount string in price; the int extra is 0.
                            startResultActivity("internetPackage", packageId, phoneNumber, amount, 0);
                        }
                    });
                }
            }
        }

        // Prepends the given number of zeros
        private String padLeft(String text, int howMany) {
            // Zeros are prepended one at a time, so a count of zero or less returns text
            // unchanged. For example padLeft("42", 4) gives "000042".
            for (int i = 0; i < howMany; i++) {
                text = "0" + text;
            }
            return text;
        }

        /**
         * Pads the NumericId resource to six characters, so "123" becomes "000123". A value of six
         * or more characters is returned as is.
         */
        private String getPaddedNumericId() {
            String numericId = G.resources.getString(R.string.NumericId);
            return padLeft(numericId, 6 - numericId.length());
        }

        /**
         * Maps an operator name to a three-digit code for the 788 layout or a four-digit code for
         * 733. Only the exact names listed match, case included. An unknown name gives
         * "undefined", which the caller inserts into the USSD string unchanged.
         */
        private String getOperatorCode(String operatorName, String ussdCode) {
            // Callers pass "733" when G.ussdCode is "733" and the literal "788" otherwise, so any
            // other G.ussdCode value also uses the three-digit table.
            switch (ussdCode) {
                case "788":
                    switch (operatorName) {
                        case "MCI":
                            return "100";
                        case "MTN":
                            return "200";
                        case "MTN!":
                            return "210";
                        case "MTN#":
                            return "220";
                        case "RTL":
                            return "300";
                        case "RTL!":
                            return "310";
                        case "TAL":
                            return "400";
                        case "WiMax":
                            return "230";
                    }
                // Each four-digit code is the matching three-digit code with a 0 appended, for
                // example "210" and "2100" for "MTN!".
                case "733":
                    switch (operatorName) {
                        case "MCI":
                            return "1000";
                        case "WiMax":
                            return "2300";
                        case "MTN":
                            return "2000";
                        case "MTN!":
                            return "2100";
                        case "MTN#":
                            return "2200";
                        case "RTL":
                            return "3000";
                        case "RTL!":
                            return "3100";
                        case "TAL":
                            return "4000";
                    }
            }
            // Reached when the name is not in the table for the layout used.
            return "undefined";
        }

        /**
         * The meaning of each extra depends on service: for "topup" and "pin" they hold operator,
         * number and amount string, for "bill" see billUssd, and for "internetPackage" operator
         * holds the package id.
         */
        private void startResultActivity(String service, final String operatorName, final String cellNumber, final String price, int amount) {
            // Uses the application context, which is why FLAG_ACTIVITY_NEW_TASK must be added.
            // Starting an activity from a non-activity context without that flag throws. No result
            // code comes back from this launch.
            Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("service", service);
            // amount is stored as an int extra, so the receiver must read it with getIntExtra; the
            // other four extras are strings.
            intent.putExtra("amount", amount);
            intent.putExtra("operator", operatorName);
            intent.putExtra("phoneNumber", cellNumber);
            intent.putExtra("price", price);
            G.appContext.startActivity(intent);
        }

    }

}

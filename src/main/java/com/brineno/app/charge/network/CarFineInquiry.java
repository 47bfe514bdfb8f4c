/*
 * Builds the traffic-fine inquiry dialog and drives its three POST requests: a last-update date, a
 * captcha image and the fine list itself. createDialog wires the views, stores the webservice id
 * and the barcode and captcha fields in static fields, and attaches listeners; isInputValid,
 * loadCaptcha and the callbacks read those fields, so they act on the most recently created
 * dialog. One static wait dialog is shown before each request and dismissed in that request's
 * callback. A successful fine lookup builds a second dialog in G.progressDialog that lists each
 * bill through CarFineAdapter, then closes the inquiry dialog. Each lookup that fails after its
 * request is sent asks for a fresh captcha.
 */
package com.brineno.app.charge.network;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.CarFineAdapter;
import com.brineno.app.charge.model.BillItem;

import ir.aftabcharge.app.R;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarFineInquiry {
    /**
     * Read from resources on each createDialog and sent as webserviceId with every request, so
     * createDialog must run before any request is made.
     */
    private static String webserviceId;
    /**
     * Static references to the latest dialog's inputs; isInputValid and the fine request read
     * them, so creating another dialog points both at the new views.
     */
    private static EditText barcodeInput;
    private static EditText captchaInput;
    /**
     * Shared by all three requests; showWaitDialog replaces it, and each callback dismisses
     * whichever instance is current when that callback runs.
     */
    private static Dialog waitDialog;

    /**
     * Returns the inquiry dialog without showing it. As side effects it may schedule the
     * last-update request and, when the network check passes, a captcha request. Both go through
     * new Handler(), so this must be called on a thread with a Looper, normally the main thread.
     */
    public static Dialog createDialog(Context context) {

        webserviceId = G.resources.getString(R.string.WebserviceID);

        Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);

        // Masking screenLayout leaves only the size class. Only large (3) and xlarge (4) exceed
        // SCREENLAYOUT_SIZE_NORMAL (2), so a large tablet gets a fixed 540-pixel width and normal
        // or small screens fill the width.
        int size = G.appContext.getResources()
                .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_car_fine_inquiry);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying the window's current attributes first keeps every setting except width as the
        // theme set it.
        params.copyFrom(dialog.getWindow().getAttributes());
        if (size > Configuration.SCREENLAYOUT_SIZE_NORMAL) params.width = 540;
        else params.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);

        barcodeInput = (EditText) dialog.findViewById(R.id.edtBarcode);
        captchaInput = (EditText) dialog.findViewById(R.id.edtCaptcha);
        Button btnInquiry = (Button) dialog.findViewById(R.id.btnInquiry);
        final ImageView imgCaptcha = (ImageView) dialog.findViewById(R.id.imgCaptcha);
        ImageView imgRenew = (ImageView) dialog.findViewById(R.id.imgRenew);
        final TextView txtLastUpdate = (TextView) dialog.findViewById(R.id.txtLastUpdate);

        /*************************** Request To Last Update ***************************/

        if (G.lastUpdate.equals("")) {

            // Reached only when G.lastUpdate is empty, which means a fetch is needed. Without a
            // network, only a toast is shown and the date label is left untouched.
            if (G.isNetworkAvailable()) {

                // The runnable fires at least 500 ms later on this thread's looper, after the
                // current call stack has finished, including the caller's show(), so the wait
                // dialog opens over the inquiry dialog.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        // This request and loadCaptcha both call showWaitDialog, which closes the
                        // wait dialog it replaces, so each response dismisses the one still open.
                        showWaitDialog();

                        HashMap<String, String> inquiryParams = new HashMap<>();
                        inquiryParams.put("webserviceId", webserviceId);

                        new HttpRequest("https://service.example/services/v3/EasyCharge/drivingBillLastUpdate")
                                .setMethod(Request.Method.POST)
                                .setPriority((byte) 1)
                                .setParams(inquiryParams)
                                .send(new ServiceCallback() {

                                    @Override
                                    public void onResponse(JSONObject jsonObject, String response) {
                                        waitDialog.dismiss();

                                        Log.i("inquiry", "last update: " + response);

                                        try {
                                            // Parses the raw response text rather than the
                                            // jsonObject argument; a body that is not JSON throws
                                            // and lands in the catch below.
                                            JSONObject result = new JSONObject(response);
                                            String status = "";
                                            // A missing status leaves the empty string, which
                                            // takes the error branch. For a body like {"foo":1},
                                            // getString("errorMessage") then throws because that
                                            // key is absent, so the generic app_error toast is
                                            // shown instead of a server message.
                                            if (result.has("status")) {
                                                status = result.getString("status");
                                            }

                                            if (status.equals("Success")) {
                                                txtLastUpdate.setText(G.toPersianDigits(result.getString("lastUpdate")));
                                            } else {
                                                Toast.makeText(G.currentActivity, result.getString("errorMessage"), Toast.LENGTH_SHORT).show();
                                                Log.i("inquiry", "error message: " + result.getString("errorMessage"));
                                            }

                                        } catch (Exception e) {
                                            // Any JSON error from parsing or from a missing
                                            // lastUpdate or errorMessage key ends here, and the
                                            // date label keeps whatever text it had.
                                            waitDialog.dismiss();
                                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                            Log.i("inquiry", "exception in last update inquiry: ", e);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        Log.i("inquiry", "error___________________________________________" + errorMessage);
                                        // errorCode is not consulted: every transport failure gets
                                        // the same no_police_answer toast.
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
                                        waitDialog.dismiss();
                                    }
                                });
                    }
                }, 500);
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access)+"\n"+G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        } else {
            txtLastUpdate.setText(G.lastUpdate);
        }

        /*************************** Request To Get Captcha ***************************/

        loadCaptcha(imgCaptcha);

        // The renew icon fetches a captcha through the same delayed path, so each tap shows the
        // wait dialog and replaces the image once the download finishes.
        imgRenew.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadCaptcha(imgCaptcha);
            }
        });

        /*********************** Request To Get Car Fine Info ****************************/

        btnInquiry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Validation runs first and shows its own toast, so a failed check sends nothing
                // and keeps the current captcha.
                if (isInputValid()) {

                    if (G.isNetworkAvailable()) {

                        showWaitDialog();

                        HashMap<String, String> inquiryParams = new HashMap<>();
                        inquiryParams.put("webserviceId", webserviceId);
                        // Both fields are sent exactly as typed; isInputValid checks only their
                        // lengths, not their content.
                        inquiryParams.put("barcode", barcodeInput.getText().toString());
                        inquiryParams.put("captchaCode", captchaInput.getText().toString());

                        new HttpRequest("https://service.example/services/v3/EasyCharge/getDrivingBill")
                                .setMethod(Request.Method.POST)
                                .setPriority((byte) 1)
                                .setParams(inquiryParams)
                                .send(new ServiceCallback() {

                                    @Override
                                    public void onResponse(JSONObject jsonObject, String response) {

                                        waitDialog.dismiss();
                                        Log.i("inquiry", response);

                                        try {
                                            JSONObject result = new JSONObject(response);
                                            String status = "";
                                            if (result.has("status")) {
                                                status = result.getString("status");
                                            }

                                            if (status.equals("Success")) {

                                                // Only the first bill's plaque is read. A Success
                                                // response with an empty billsInfo array throws here
                                                // and takes the catch path, which also reloads the
                                                // captcha.
                                                JSONArray jArray = result.getJSONArray("billsInfo");
                                                // Splitting on single spaces must yield at least
                                                // four tokens, because index 2 fills txtIr and index
                                                // 3 holds the compact plate text.
                                                String[] plaque = jArray.getJSONObject(0).getString("plaque").split(" ");

                                                // The result dialog is stored in G.progressDialog
                                                // and built on G.currentActivity, so it stays open
                                                // after the inquiry dialog is dismissed below.
                                                G.progressDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                                                G.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                G.progressDialog.setContentView(R.layout.dialog_car_fine);
                                                ListView listFine = (ListView) G.progressDialog.findViewById(R.id.lstContent);
                                                TextView txtPlaque = (TextView) G.progressDialog.findViewById(R.id.txtPlaque);
                                                TextView txtIr = (TextView) G.progressDialog.findViewById(R.id.txtIr);
                                                // Token 3 is regrouped by position: characters 0-2,
                                                // character 3, then characters 4-5. For example,
                                                // "abcdefgh" gives "abc d ef", and anything past
                                                // index 5 is dropped. A token shorter than six
                                                // characters throws StringIndexOutOfBoundsException,
                                                // which the catch below handles.
                                                String secondSegment = plaque[3].substring(4,6);
                                                String letter = plaque[3].substring(3,4);
                                                String firstSegment = plaque[3].substring(0,3);
                                                String sanitizedPlaque = firstSegment+" "+letter+" "+secondSegment;
                                                txtPlaque.setText(sanitizedPlaque);
                                                txtIr.setText(plaque[2]);

                                                ArrayList<BillItem> arrayFine = new ArrayList<>();
                                                ArrayAdapter<BillItem> adapterFine = new CarFineAdapter(arrayFine);
                                                listFine.setAdapter(adapterFine);
                                                adapterFine.clear();

                                                // One BillItem is built per array entry; position
                                                // records its index and every item starts unchecked.
                                                for (int i = 0; i < jArray.length(); i++) {
                                                    JSONObject jObj = jArray.getJSONObject(i);
                                                    BillItem fine = new BillItem();
                                                    // Every key read here must exist on every entry. One
                                                    // missing key aborts the whole loop through the
                                                    // catch, so the result dialog is never shown.
                                                    fine.description = jObj.getString("description");
                                                    fine.amount = jObj.getString("amount");
                                                    fine.datetime = jObj.getString("datetime");
                                                    fine.type = jObj.getString("type");
                                                    fine.city = jObj.getString("city");
                                                    fine.location = jObj.getString("location");
                                                    fine.billId = jObj.getString("bill_id");
                                                    fine.paymentId = jObj.getString("payment_id");
                                                    // totalCount comes from the top-level result, so
                                                    // every item carries the same value. A non-numeric
                                                    // value throws NumberFormatException, which is
                                                    // caught below like the JSON errors.
                                                    fine.totalCount = Integer.parseInt(result.getString("totalCount"));
                                                    fine.position = i;
                                                    fine.checked = false;
                                                    adapterFine.add(fine);
                                                }

                                                adapterFine.notifyDataSetChanged();

                                                G.progressDialog.show();

                                                // The inquiry dialog closes only on success; every
                                                // other outcome leaves it open for another try with
                                                // a new captcha.
                                                dialog.dismiss();
                                            } else {
                                                // A server rejection shows its errorMessage and then
                                                // reloads the captcha. If errorMessage is absent,
                                                // the throw here skips the reload below and the
                                                // catch reloads instead, so exactly one reload
                                                // happens.
                                                Toast.makeText(G.currentActivity, result.getString("errorMessage"), Toast.LENGTH_SHORT).show();
                                                Log.i("inquiry", "error message: " + result.getString("errorMessage"));
                                                loadCaptcha(imgCaptcha);
                                            }

                                        } catch (Exception e) {
                                            waitDialog.dismiss();
                                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                            Log.i("inquiry", "exception in car fine inquiry: ", e);
                                            loadCaptcha(imgCaptcha);
                                        }
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        Log.i("inquiry", "error___________________________________________" + errorMessage);
                                        // Handles transport failure the same way as the
                                        // last-update call, and also requests a new captcha.
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
                                        waitDialog.dismiss();
                                        loadCaptcha(imgCaptcha);
                                    }
                                });
                    } else {
                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" +
                                G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        return dialog;
    }

    /**
     * Checks run in a fixed order and only the first problem is reported: empty barcode, barcode
     * under 8 characters, then empty captcha. For example, a 7-character barcode with an empty
     * captcha reports only the length. Length counts characters, so non-digits pass here.
     */
    private static boolean isInputValid() {

        boolean result = false;

        if (barcodeInput.length() == 0) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_barcode), Toast.LENGTH_LONG).show();

        } else if (barcodeInput.length() < 8) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.less_than_eight_number), Toast.LENGTH_LONG).show();

        } else if (captchaInput.length() == 0) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_captcha), Toast.LENGTH_LONG).show();

        } else {
            result = true;
        }

        return result;
    }


    /**
     * Creates a wait dialog on G.currentActivity that the user cannot cancel, closing the one it
     * replaces. It closes only through an explicit dismiss in a callback.
     */
    private static void showWaitDialog() {
        if (waitDialog != null) waitDialog.dismiss();
        // Attaches to whatever activity G.currentActivity holds at call time, not to the inquiry
        // dialog's context.
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }


    /**
     * The network check happens immediately, but the wait dialog and request start 500 ms later.
     * On success the image URL goes to CaptchaLoader, whose download finishes after the wait
     * dialog is already dismissed, so the old image stays visible until the new bitmap arrives.
     */
    private static void loadCaptcha(final ImageView imgCaptcha) {

        if (G.isNetworkAvailable()) {

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    showWaitDialog();

                    HashMap<String, String> inquiryParams = new HashMap<>();
                    inquiryParams.put("webserviceId", webserviceId);

                    new HttpRequest("https://service.example/services/v3/EasyCharge/getDrivingBillCaptcha")
                            .setMethod(Request.Method.POST)
                            .setPriority((byte) 1)
                            .setParams(inquiryParams)
                            .send(new ServiceCallback() {

                                @Override
                                public void onResponse(JSONObject jsonObject, String response) {
                                    waitDialog.dismiss();

                                    Log.i("inquiry", "captcha: " + response);

                                    try {
                                        JSONObject result = new JSONObject(response);
                                        String status = "";
                                        if (result.has("status")) {
                                            status = result.getString("status");
                                        }

                                        if (status.equals("Success")) {
                                            // getString throws when captchaImageUrl is absent, so
                                            // a Success response without it falls to the catch.
                                            new CaptchaLoader(imgCaptcha).execute(result.getString("captchaImageUrl"));
                                        } else {
                                            Toast.makeText(G.currentActivity, result.getString("errorMessage"), Toast.LENGTH_SHORT).show();
                                            Log.i("inquiry", "error message captcha: " + result.getString("errorMessage"));
                                        }

                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("inquiry", "exception in captcha inquiry: ", e);
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    Log.i("inquiry", "error___________________________________________" + errorMessage);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_police_answer), Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                }
                            });
                }
            }, 500);
        } else {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access)+"\n"+G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG)
                    .show();
        }
    }


    /**
     * Fetches one image and sets it on the given ImageView. doInBackground downloads and decodes
     * it off the UI thread, and onPostExecute applies the result on the UI thread.
     */
    private static class CaptchaLoader extends AsyncTask<String, String, Bitmap> {

        ImageView imgCaptcha;

        public CaptchaLoader(ImageView imgCaptcha) {
            this.imgCaptcha = imgCaptcha;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        /**
         * Uses only params[0]. Returns null when the URL is malformed, the connection fails or the
         * stream cannot be decoded as an image; a null bitmap then clears the ImageView in
         * showBitmap.
         */
        protected Bitmap downloadBitmap(String... params) {

            String url = params[0];

            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                InputStream in = aURL.openStream();
                // The inner finally closes the stream even when decoding throws; an exception from
                // close itself falls to the outer catch.
                try {
                    bm = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bm;
        }

        protected void showBitmap(Bitmap bitmapResult) {
            imgCaptcha.setImageBitmap(bitmapResult);
        }
    }
}

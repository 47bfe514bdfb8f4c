/*
 * Builds the receipt dialog for a purchase result from a transaction JSON object that callers
 * leave in the static fields below. createDialog reads status and type, picks a builder by
 * substring tests, then clears transaction, type and status so the next result starts empty.
 * Online builders read a nested "products" object and pass a row to G.database.insert. SMS
 * builders read flat capitalized keys and store nothing. Top-up and pin receipts add a rebuy panel
 * from G.paymentGateways whose taps dismiss the receipt and call a PaymentHelper method with
 * values from the receipt or from G.userPrefs.
 */
package com.brineno.app.charge.network;

import android.Manifest.permission;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;

import ir.aftabcharge.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The builders read the static fields instead of taking parameters, so at most one pending result
 * is held at a time, and those fields must be set before createDialog runs.
 */
public class DialogManager {
    /**
     * Online types use lower-case keys with a nested "products" object (refId, date,
     * products.price, products.details). SMS types use flat keys such as TranId, Amount and Date.
     * createDialog sets it back to null after each build.
     */
    public static JSONObject transaction = null;
    /**
     * Chooses the receipt by substring. For example, "TopUp-SMS" gives the top-up SMS receipt and
     * a type containing "Bill" gives a bill receipt. The online pin builder reads it again after
     * dispatch, which works because createDialog clears it only after the builder returns.
     */
    public static String type = null;
    /**
     * Only the exact text "Success" yields a receipt. Any other non-null value shows the error
     * dialog, and null makes createDialog fail on its first equals call.
     */
    public static String status = null;
    /**
     * Text put into the error dialog. createDialog never clears it, so it keeps the last value
     * assigned.
     */
    public static String errorMessage;
    public static int resultCode;
    /**
     * Bank panel toggle shared by every receipt. The value true means the panel is hidden and the
     * next rebuy tap will show it; false means it is showing.
     */
    private static boolean expanded = true;
    /**
     * Last dial string built by a pin receipt, read by the call button and the permission flow
     * when they are tapped. It starts empty and keeps its old value when an operator code matches
     * no switch case.
     */
    private static String dialCode = "";

    /**
     * True only when the three fields that createDialog dereferences are set. errorMessage is not
     * part of the check, so an error result can reach the dialog with errorMessage unset.
     */
    public static boolean isComplete() {
        return transaction != null && type != null && status != null;
    }

    /**
     * Returns the chosen builder's dialog without showing it; the caller must call show. The
     * result is null when a success type matches no branch or the builder hits a JSONException
     * before creating its dialog.
     */
    public static Dialog createDialog(Context context) {
        Log.i("LOG", "status ---> " + status);
        Log.i("LOG", "type ---> " + type);
        Log.i("LOG", "error message ---> " + errorMessage);
        Dialog dialog = null;
        // Each receipt opens with its bank panel closed, so its first rebuy tap opens it.
        expanded = true;
        // The match is exact and case-sensitive, so "success" in lower case falls through to the
        // error dialog.
        if (status.equals("Success")) {
            // Substring tests run in this order, so a type containing several markers takes the
            // first branch that matches. Within each branch only the exact "-SMS" name picks the
            // flat-key builder, and any other type containing the marker, such as "TopUp", picks
            // the online one.
            if (type.contains("TopUp")) {
                if (type.equals("TopUp-SMS")) {
                    dialog = createTopUpSmsDialog(context);
                } else {
                    dialog = createTopUpDialog(context);
                }

            } else if (type.contains("CC") || type.contains("GC") || type.contains("AN") || type.contains("PinProduct")) {
                // This branch is reached for types containing CC, GC, AN or PinProduct. The online
                // pin builder tests type again for CC, GC and AN to adapt its layout, so a plain
                // "PinProduct" type gets none of those adjustments.
                if (type.equals("PinProduct-SMS")) {
                    dialog = createPinProductSmsDialog(context);
                } else {
                    dialog = createPinProductDialog(context);
                }
            } else if (type.contains("Bill")) {
                if (type.equals("Bill-SMS")) {
                    dialog = createBillSmsDialog(context);
                } else {
                    dialog = createBillDialog(context);
                }

            } else if (type.startsWith("IN")) {
                // Only types starting with "IN" get here, and only after the CC, GC, AN and
                // PinProduct tests fail. "IN-SMS" is the one name routed to the SMS builder.
                if (type.equals("IN-SMS")) {
                    dialog = createInternetSmsDialog(context);
                } else {
                    dialog = createInternetPackageDialog(context);
                }
            }
        } else {
            // Any status other than "Success" ends here, whatever the type is.
            Log.i("LOG", "error message in dialog manager is: " + errorMessage);
            dialog = createErrorDialog(context, errorMessage);
        }

        //Resetting the values
        transaction = null;
        // The fields are cleared only after the builder returns, because builders read them while
        // running. errorMessage and resultCode keep their values.
        type = null;
        status = null;
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              ERROR
       * *****************************************
      *******************************************/

    private static Dialog createErrorDialog(Context context, String message) {
        // The dialog closes on back press or on an outside touch. The message goes into txtError
        // unchanged.
        Dialog dialog = new Dialog(context, R.style.BrineNoTranslucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_error);
        TextView txtError = (TextView) dialog.findViewById(R.id.txtError);
        Log.i("LOG", "in generate error dialog message");
        txtError.setText(message);
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              INTERNET PACKAGE
       * *****************************************
      *******************************************/

    private static Dialog createInternetPackageDialog(Context context) {

        // Online internet package receipt. It reads refId, date and products, passes a row to
        // G.database.insert for table "internet_package", then fills the top-up layout with the
        // rebuy button hidden. Any missing key returns null, since the dialog is created only
        // after every read succeeds.
        Log.i("LOG", "internet package");
        Log.i("LOG", "object: " + transaction);
        Dialog dialog = null;
        try {
            // getString throws JSONException on a missing key, so refId, date and each products
            // field read below are required. details must be an object that holds cellphone.
            String transactionId = transaction.getString("refId"), date = transaction.getString("date");
            JSONObject trxProducts = transaction.getJSONObject("products");
            // count and type are required by getString here even though the card shows neither;
            // products.name is the text shown as the package.
            String amount = trxProducts.getString("price"), count = trxProducts.getString("count"), packageName = trxProducts.getString("name"), packageId = trxProducts.getString("type"), cellphone = trxProducts.getJSONObject("details").getString("cellphone");
            Log.i("LOG", "package id: " + packageId);
            Log.i("LOG", "package name: " + packageName);

            // status is stored as the fixed text "100", as in the other online builders, and
            // isOffline as "0" to set these rows apart from SMS results.
            ContentValues contentValues = new ContentValues();
            contentValues.put("tran_id", transactionId);
            contentValues.put("status", "100");
            // package_id comes from G.getPackageIdAndCode applied to the display name, not from
            // products.type.
            contentValues.put("package_id", G.getPackageIdAndCode(packageName));
            contentValues.put("package_name", packageName);
            contentValues.put("amount", amount);
            contentValues.put("cell_phone", cellphone);
            contentValues.put("date", date);
            contentValues.put("isOffline", "0");
            G.logDebug("values: " + contentValues);
            // Insert failures are logged and ignored, so the receipt still appears when no row was
            // stored.
            try {
                G.database.insert("internet_package", null, contentValues);
            } catch (Exception e) {
                G.logDebug("problem in saving package on getDialog: " + e.getMessage());
            }
            // Masking screenLayout with SCREENLAYOUT_SIZE_MASK leaves only the size class: 1
            // small, 2 normal, 3 large, 4 xlarge.
            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);

            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            // Large and xlarge screens (3 or 4) get a fixed width of 540 pixels. Small and normal
            // screens use MATCH_PARENT so the card spans the window.
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            // set values for custom dialog components - text, image and button
            TextView txtOperator = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView txtOjectTitle = (TextView) dialog.findViewById(R.id.txtOperator);
            TextView txtPhone = (TextView) dialog.findViewById(R.id.TextPhone);
            TextView txtAmount = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextrefId);
            Button buyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);
            // Internet package receipts offer no rebuy panel, so the button is hidden and never
            // gets a listener.
            buyAgain.setVisibility(View.GONE);

            // The title row that top-ups use for the operator shows the generic kind label here,
            // and the package name goes into the operator text.
            txtOjectTitle.setText(G.resources.getString(R.string.kind));
            txtOperator.setText(packageName);
            txtPhone.setText(cellphone);
            txtRefId.setText(transactionId);
            txtAmount.setText(G.formatAmount(amount));
            txtDate.setText(date);
            txtType.setText(context.getString(R.string.online));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              INTERNET PACKAGE - SMS
       * *****************************************
      *******************************************/

    @SuppressWarnings("unused")
    private static Dialog createInternetSmsDialog(Context context) {
        // Offline internet package receipt built from flat keys. Nothing is stored and no rebuy is
        // offered. Amount must be present for getString, yet it never appears because the amount
        // row and its divider are hidden. Any missing key returns null.
        Log.i("LOG", "Internet Package Sms");
        Log.i("LOG", "object is: " + transaction);
        try {

            String trxId = transaction.getString("TranId"), packageName = transaction.getString("PackageName"), amount = transaction.getString("Amount"), cellphone = transaction.getString("Cellphone"), isOffline = transaction.getString("isOffline") + 0, date = transaction.getString("Date");
            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            Dialog dialog;
            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);
            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            LinearLayout layoutAmount = (LinearLayout) dialog.findViewById(R.id.layoutAmount);
            LinearLayout layoutDivider = (LinearLayout) dialog.findViewById(R.id.layoutDivider);
            TextView txtOperator = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView txtPhone = (TextView) dialog.findViewById(R.id.TextPhone);
            TextView txtOperatorImage = (TextView) dialog.findViewById(R.id.txtOperator);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextrefId);
            Button buyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);
            layoutAmount.setVisibility(View.GONE);
            layoutDivider.setVisibility(View.GONE);
            buyAgain.setVisibility(View.GONE);
            txtOperatorImage.setText(R.string.kind);
            txtOperator.setText(packageName);
            txtPhone.setText(cellphone + "");
            txtRefId.setText(trxId + "");
            txtDate.setText(date + "");
            // The offline label marks results that arrived by SMS; online builders set the online
            // label instead.
            txtType.setText(context.getApplicationContext().getString(R.string.offline));

            return dialog;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException is: " + e);
            return null;
        }
    }


      /*
       * *****************************************
       * *****************************************
       *              TOP UP
       * *****************************************
      *******************************************/

    private static Dialog createTopUpDialog(final Context context) {
        // Online top-up receipt. It takes the operator from products.type, passes a row to
        // G.database.insert for table "topup", fills the top-up layout, and wires the rebuy toggle
        // plus one click handler per available payment option. It returns null if a key is missing
        // before the dialog exists. A failure while reading gateways still returns the dialog,
        // without option handlers.
        Dialog dialog = null;
        try {
            G.logDebug("TopUp");
            G.logDebug("object: " + transaction);
            // refId and date sit at the top level, while price, count, type and the cellphone are
            // read from the products object.
            String transactionId = transaction.getString("refId");
            String date = transaction.getString("date");
            JSONObject tranProducts = transaction.getJSONObject("products");
            final String price = tranProducts.getString("price"), count = tranProducts.getString("count"), operator = tranProducts.getString("type"), cellphone = tranProducts.getJSONObject("details").getString("cellphone");
            // products.type is split on '-', and the second part is the operator: "TopUp-Xyz"
            // gives "Xyz". A type without '-' puts index 1 out of range. That exception is not a
            // JSONException, so it leaves this method.
            final String[] operatorName = operator.split("[-]");
            Log.i("LOG", "operator name is: " + operatorName[1]);

            // The stored operator is the split part as received, with no case change, while the
            // purchase calls below pass it upper-cased.
            ContentValues contentValues = new ContentValues();
            contentValues.put("tran_id", transactionId + "");
            contentValues.put("operator", operatorName[1]);
            contentValues.put("status", "100");
            contentValues.put("amount", price + "");
            contentValues.put("cell_phone", cellphone + "");
            contentValues.put("date", date);
            contentValues.put("isOffline", "0");
            G.logDebug("values: " + contentValues);

            try {
                G.database.insert("topup", null, contentValues);
            } catch (Exception e) {
                G.logDebug("problem in saving topup on getDialog: " + e.getMessage());
            }

            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);
            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            // This panel holds the payment options and stays hidden until the rebuy toggle shows
            // it.
            final LinearLayout layoutBanks = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

            // set values for custom dialog components - text, image and button
            TextView txtOperator = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView txtPhone = (TextView) dialog.findViewById(R.id.TextPhone);
            TextView txtAmount = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextrefId);
            final Button buyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);
            final Dialog dialogRef = dialog;

            // The lower-cased operator names a string resource, so "Xyz" looks up xyz. That
            // resource must exist for the getString call below to succeed.
            int operatorId = G.resources.getIdentifier(operatorName[1].toLowerCase(), "string", G.currentActivity.getPackageName());
            // With a trailing '!' the lookup name becomes "xyz_amazing" for "TopUp-Xyz!",
            // replacing the plain lookup made just above.
            if (operator.contains("!")) {
                operatorId = G.resources.getIdentifier(operatorName[1].toLowerCase().replace("!", "_amazing"), "string", G.appContext.getPackageName());
            }

            txtOperator.setText(G.resources.getString(operatorId));
            txtPhone.setText(cellphone);
            txtRefId.setText(transactionId);
            txtAmount.setText(G.formatAmount(price));
            txtDate.setText(date);
            txtType.setText(context.getString(R.string.online));

            // One Vibrator serves the toggle and every option handler, and each tap vibrates for
            // 30 ms.
            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            buyAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrator.vibrate(30);
                    // expanded is static and every receipt type shares it; createDialog resets
                    // it for each new receipt.
                    if (expanded) {
                        layoutBanks.setVisibility(View.VISIBLE);
                        buyAgain.setText(G.resources.getString(R.string.closing));
                        expanded = false;
                    } else {
                        layoutBanks.setVisibility(View.GONE);
                        buyAgain.setText(G.resources.getString(R.string.buy_again));
                        expanded = true;
                    }
                }
            });

            Log.i("LOG", "dialogs manager top up current activity: " + G.currentActivity.getLocalClassName());
            try {
                // G.paymentGateways is parsed as a JSON array string on each build. A parse error
                // skips all option wiring, but the receipt is still returned.
                JSONArray paymentArray = new JSONArray(G.paymentGateways);
                for (int i = 0; i < paymentArray.length(); i++) {
                    // Each entry maps to a view id name. "USSD" gives BankUSSD, "Mobile" gives
                    // BankMobile, and any other entry, say "Card", gives BankInternet. Several
                    // such entries land on the same view, whose listener is then just set again.
                    String bankName = "Bank" + paymentArray.get(i);
                    if (!paymentArray.get(i).equals("USSD") && !paymentArray.get(i).equals("Mobile")) {
                        bankName = "BankInternet";
                    }
                    // View ids are looked up by name at run time. An entry whose view is not in
                    // the layout yields 0 and is skipped.
                    final int identifier = G.resources.getIdentifier(bankName, "id", G.appContext.getPackageName());
                    if (identifier != 0) {
                        LinearLayout layoutBank = (LinearLayout) dialog.findViewById(identifier);
                        layoutBank.setVisibility(View.VISIBLE);

                        layoutBank.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vibrator.vibrate(30);
                                // The receipt is dismissed first, so it is already gone when the
                                // purchase call runs.
                                dialogRef.dismiss();
                                Resources res = v.getResources();

                                // The tapped view's entry name minus "Bank" picks the case:
                                // BankUSSD becomes "USSD" and BankInternet becomes "Internet". A
                                // name that matches no case only dismisses the receipt.
                                String identifierName = res.getResourceEntryName(identifier).replace("Bank", "");


                                PaymentHelper.UssdPurchase ussdPurchase = new PaymentHelper.UssdPurchase();
                                PaymentHelper.ZarinpalPurchase zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
                                PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();

                                switch (identifierName) {
                                    case "USSD":
                                        // Rebuy reuses the receipt's phone number, the upper-cased
                                        // operator and the price. Email and phone in the other
                                        // cases come from G.userPrefs, with "" as the default
                                        // argument.
                                        ussdPurchase.topUpUssd(cellphone, operatorName[1].toUpperCase(), price);
                                        break;
                                    case "Zarinpal":
                                        zarinpalPurchase.topUpWithGateway(cellphone, operatorName[1].toUpperCase(), price, G.userPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        webPurchase.topUp(operatorName[1].toUpperCase(), price, cellphone, G.userPrefs.getString("phone", ""), G.userPrefs.getString("email", ""));
                                        break;
                                    case "Internet":
                                        zarinpalPurchase.topUpWithGateway(cellphone, operatorName[1].toUpperCase(), price, G.userPrefs.getString("email", ""), "");
                                        break;
                                }
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            G.logDebug("JSONException in top up is: " + e);
        }
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              TOP UP - SMS
       * *****************************************
      *******************************************/

    private static Dialog createTopUpSmsDialog(final Context context) {
        // Offline top-up receipt built from flat keys TranId, Operator, Amount, Cellphone,
        // isOffline and Date. It builds the same layout, toggle and payment options as the online
        // top-up, but stores nothing and uses Operator whole instead of splitting a type. Any
        // missing key returns null.
        Dialog dialog = null;
        try {
            Log.i("LOG", "TopUp-SMS");
            Log.i("LOG", "object is: " + transaction);
            String transactionId = transaction.getString("TranId"), operator = transaction.getString("Operator"), amount = transaction.getString("Amount"), cellphone = transaction.getString("Cellphone"), isOffLineStr = transaction.getString("isOffline") + 0, date = transaction.getString("Date");

            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_topup);
            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            final LinearLayout layoutBanks = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

            // set values for custom dialog components - text, image and button
            TextView txtOperator = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView txtPhone = (TextView) dialog.findViewById(R.id.TextPhone);
            TextView txtAmount = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextrefId);
            final Button buyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);
            final Dialog dialogRef = dialog;

            // Operator is used whole and lower-cased as the resource name, so "Xyz" looks up xyz.
            int operatorId = G.resources.getIdentifier(operator.toLowerCase(), "string", G.appContext.getPackageName());
            // A "!" in the operator (for example "MTN!") selects the special-tariff label.
            if (operator.contains("!")) {
                operatorId = G.resources.getIdentifier(operator.toLowerCase().replace("!", "_amazing"), "string", G.appContext.getPackageName());
            }
            txtOperator.setText(G.resources.getString(operatorId));
            txtPhone.setText(cellphone);
            txtRefId.setText(transactionId);
            txtAmount.setText(G.formatAmount(amount));
            txtDate.setText(date);
            txtType.setText(context.getApplicationContext().getString(R.string.offline));
            G.logDebug("");

            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            buyAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrator.vibrate(30);
                    // The listener reads and flips the static flag at tap time rather than a copy
                    // held per dialog.
                    if (expanded) {
                        layoutBanks.setVisibility(View.VISIBLE);
                        buyAgain.setText(G.resources.getString(R.string.closing));
                        expanded = false;
                    } else {
                        layoutBanks.setVisibility(View.GONE);
                        buyAgain.setText(G.resources.getString(R.string.buy_again));
                        expanded = true;
                    }
                }
            });
            try {
                // Option wiring matches the online top-up; only the values passed on a tap differ.
                JSONArray paymentArray = new JSONArray(G.paymentGateways);
                for (int i = 0; i < paymentArray.length(); i++) {
                    String bankName = "Bank" + paymentArray.get(i);
                    if (!paymentArray.get(i).equals("USSD") && !paymentArray.get(i).equals("Mobile")) {
                        bankName = "BankInternet";
                    }
                    final int identifier = G.resources.getIdentifier(bankName, "id", G.appContext.getPackageName());
                    if (identifier != 0) {
                        LinearLayout layoutBank = (LinearLayout) dialog.findViewById(identifier);
                        layoutBank.setVisibility(View.VISIBLE);

                        layoutBank.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vibrator.vibrate(30);
                                dialogRef.dismiss();
                                Resources res = v.getResources();

                                String identifierName = res.getResourceEntryName(identifier).replace("Bank", "");


                                PaymentHelper.UssdPurchase ussdPurchase = new PaymentHelper.UssdPurchase();
                                PaymentHelper.ZarinpalPurchase zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
                                PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();

                                switch (identifierName) {
                                    case "USSD":
                                        // Operator is passed exactly as the SMS gave it, not
                                        // upper-cased as in the online receipt.
                                        ussdPurchase.topUpUssd(cellphone, operator, amount);
                                        break;
                                    case "Zarinpal":
                                        zarinpalPurchase.topUpWithGateway(cellphone, operator, amount, G.userPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        webPurchase.topUp(operator, amount, cellphone, G.userPrefs.getString("phone", ""), G.userPrefs.getString("email", ""));
                                        break;
                                    case "Internet":
                                        zarinpalPurchase.topUpWithGateway(cellphone, operator, amount, G.userPrefs.getString("email", ""), "");
                                        break;
                                }
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            G.logDebug("JSONException in top up sms is: " + e);
        }
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              PIN PRODUCT
       * *****************************************
      *******************************************/

    private static Dialog createPinProductDialog(final Context context) {
        // Online pin receipt. It reads refId, date and the first details entry, passes a row to
        // G.database.insert for table "pin", and builds a dial code from the pin. It then wires
        // the rebuy toggle and payment options and adapts the layout by type. CC shows and copies
        // the dial code and enables calling. GC hides the pin, serial and operator divider. AN
        // shows the raw pin with calling disabled.
        Dialog dialog = null;
        try {
            G.logDebug("PinProduct");
            G.logDebug("object: " + transaction);
            String tranId = transaction.getString("refId");
            final String date = transaction.getString("date");


            JSONObject tranProducts = transaction.getJSONObject("products");
            String pinProductKind = tranProducts.getString("type");
            // getOperatorName returns the upper-cased part after '-', so "CC-Xyz" gives "XYZ", or
            // "" when type has no '-'. The dial-code switch below compares against this value.
            String pinOperatorName = getOperatorName(pinProductKind, false);
            // Underscores and one fixed phrase are removed before the name is stored and shown, so
            // "Card_10" becomes "Card10".
            String pinProductName = tranProducts.getString("name").replace("_", "").replace("گیفت کارت", "");
            final String unitAmount = tranProducts.getString("price");
            final String count = tranProducts.getString("count");
            Log.i("LOG", "pin operator name is: " + pinOperatorName);
            Log.i("LOG", "pin product kind: " + pinProductKind);
            Log.i("LOG", "pin product name: " + pinProductName);
            // Here details is an array, unlike the object in top-ups, and only index 0 is used. An
            // empty array throws JSONException before the dialog exists, so the method returns
            // null.
            JSONArray data = tranProducts.getJSONArray("details");
            JSONObject detailsObj = data.getJSONObject(0);
            final String pinStr = detailsObj.getString("pin");
            // optString gives "" when serial is absent, so results without a serial still parse.
            // The pin itself is required.
            final String serialStr = detailsObj.optString("serial");

            // The row keeps count and the raw pin, values the card itself does not show for every
            // type.
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "100");
            contentValues.put("tran_id", tranId + "");
            contentValues.put("pin_product_kind", pinProductKind + "");
            contentValues.put("pin_product_name", pinProductName + "");
            contentValues.put("unit_amount", unitAmount + "");
            contentValues.put("count", count + "");
            contentValues.put("pin", pinStr + "");
            contentValues.put("serial", serialStr + "");
            contentValues.put("date", date);
            contentValues.put("isOffline", "0");

            try {
                G.database.insert("pin", null, contentValues);
            } catch (Exception e) {
                G.logDebug("problem in saving pin on getDialog: " + e.getMessage());
            }

            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;


            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_pin);

            // Resizing dialog - according to device screen size
            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            LinearLayout callImage = (LinearLayout) dialog.findViewById(R.id.ButtonCall);
            final LinearLayout layoutOperator = (LinearLayout) dialog.findViewById(R.id.layoutOperatorDivider);
            LinearLayout layoutPinDivider = (LinearLayout) dialog.findViewById(R.id.layoutPinDivider);
            LinearLayout layoutPin = (LinearLayout) dialog.findViewById(R.id.layoutPin);
            LinearLayout layoutSerial = (LinearLayout) dialog.findViewById(R.id.lnrSerial);
            final LinearLayout layoutBanks = (LinearLayout) dialog.findViewById(R.id.layoutBanks);
            TextView txtOperator = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView txtOjectTitle = (TextView) dialog.findViewById(R.id.TextOperatorView);
            TextView txtPin = (TextView) dialog.findViewById(R.id.TextPin);
            TextView txtSerial = (TextView) dialog.findViewById(R.id.TextSerial);
            TextView txtAmount = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextRefId);
            ImageView imgPhone = (ImageView) dialog.findViewById(R.id.imgPhone);
            final Button buyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);
            final Dialog dialogRef = dialog;

            txtType.setText(context.getString(R.string.online));
            // Operator codes select a dial prefix. For a code using *141*, pin 1234 gives
            // "*141*1234#". The "*140*#" case gives "*140*#1234#". An unmatched code leaves
            // dialCode as an earlier receipt set it, or "" at first.
            switch (pinOperatorName) {
                case "RTL":
                    dialCode = "*141*" + pinStr + "#";
                    break;
                case "MTN":
                    dialCode = "*141*" + pinStr + "#";
                    break;
                case "MCI":
                    dialCode = "*140*#" + pinStr + "#";
                    break;
                case "TAL":
                    dialCode = "*140*" + pinStr + "#";
                    break;
            }


            // The type is split again for the operator resource name. A type without '-' is out of
            // range here, whereas getOperatorName returned "". The resulting exception is not a
            // JSONException, so it leaves the method.
            String[] operatorName = pinProductKind.split("[-]");
            Log.i("LOG", "operator name is: " + operatorName[1]);
            // Only the CC branch below uses this id.
            int operatorId = G.resources.getIdentifier(operatorName[1].toLowerCase(), "string", G.appContext.getPackageName());

            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            buyAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrator.vibrate(30);
                    if (expanded) {
                        layoutBanks.setVisibility(View.VISIBLE);
                        buyAgain.setText(G.resources.getString(R.string.closing));
                        expanded = false;
                    } else {
                        layoutBanks.setVisibility(View.GONE);
                        buyAgain.setText(G.resources.getString(R.string.buy_again));
                        expanded = true;
                    }

                }
            });


            try {
                // The gateway list is handled as in the top-up receipts, but taps here buy again
                // by product kind instead of by phone and price.
                JSONArray paymentArray = new JSONArray(G.paymentGateways);
                for (int i = 0; i < paymentArray.length(); i++) {
                    String bankName = "Bank" + paymentArray.get(i);
                    if (!paymentArray.get(i).equals("USSD") && !paymentArray.get(i).equals("Mobile")) {
                        bankName = "BankInternet";
                    }
                    final int identifier = G.resources.getIdentifier(bankName, "id", G.appContext.getPackageName());
                    if (identifier != 0) {
                        final LinearLayout layoutBank = (LinearLayout) dialog.findViewById(identifier);
                        layoutBank.setVisibility(View.VISIBLE);

                        layoutBank.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vibrator.vibrate(30);
                                dialogRef.dismiss();
                                Resources res = v.getResources();

                                String identifierName = res.getResourceEntryName(identifier).replace("Bank", "");


                                PaymentHelper.UssdPurchase ussdPurchase = new PaymentHelper.UssdPurchase();
                                PaymentHelper.ZarinpalPurchase zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
                                PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();

                                switch (identifierName) {
                                    case "USSD":
                                        // The USSD case uses the user's phone from G.userPrefs,
                                        // not a number from the transaction, together with the
                                        // upper-cased operator and the unit price. The other cases
                                        // pass the full pinProductKind.
                                        ussdPurchase.pinUssd(G.userPrefs.getString("phone", ""), operatorName[1].toUpperCase(), unitAmount);
                                        break;
                                    case "Zarinpal":
                                        zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone", ""), pinProductKind, G.userPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        webPurchase.buyProduct(pinProductKind, G.userPrefs.getString("phone", ""), G.userPrefs.getString("phone", ""), G.userPrefs.getString("email", ""));
                                        break;
                                    case "Internet":
                                        zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone", ""), pinProductKind, G.userPrefs.getString("email", ""), "");
                                        break;
                                }
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }



            // type is still set here because createDialog clears it only after this method
            // returns. Because these are substring tests, the first of CC, GC and AN that matches
            // decides the layout.
            if (type.contains("CC")) {
                Log.i("LOG", "cc operator name is: " + pinOperatorName);
                // On a CC receipt the operator label replaces the product name, and the pin row
                // shows the full dial string instead of the bare pin.
                txtOperator.setText(G.resources.getString(operatorId));

                txtPin.setText(dialCode);
                // The dial string is copied and announced with a long toast while the receipt is
                // being built, before the caller shows it.
                G.copyToClipboard(dialCode);
                Toast.makeText(G.appContext, context.getString(R.string.charge_copied), Toast.LENGTH_LONG).show();

                txtSerial.setText(serialStr);
                // The call button reads dialCode when tapped, so it dials whatever the static
                // field holds at that moment.
                callImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each '#' becomes %23; left raw, it would start a URI fragment and cut
                        // the code short. For example, "*141*1234#" is dialed as
                        // "tel:*141*1234%23".
                        String komle = dialCode.replace("#", Uri.encode("#"));
                        Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + komle));
                        // ACTION_CALL needs the CALL_PHONE permission. Without it, an explanation
                        // dialog built on G.currentActivity is shown instead, and it cannot be
                        // dismissed by an outside touch.
                        if (ContextCompat.checkSelfPermission(G.currentActivity, permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                            final Dialog mDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            mDialog.setContentView(R.layout.dialog_need_permission);
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();

                            TextView txtDescription = (TextView) mDialog.findViewById(R.id.txtDescription);
                            txtDescription.setText(G.resources.getString(R.string.call_permission_description));

                            Button btnUnderstand = (Button) mDialog.findViewById(R.id.btnUnderstand);
                            btnUnderstand.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mDialog.dismiss();
                                    // The explanation button passes the dial string to
                                    // PermissionsResultActivity under "operator", with "service"
                                    // set to "operatorsServices". NEW_TASK is added because the
                                    // start goes through G.appContext.
                                    Intent checkIntent = new Intent(G.appContext, PermissionsResultActivity.class);
                                    checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    checkIntent.putExtra("service", "operatorsServices");
                                    checkIntent.putExtra("operator", dialCode);
                                    G.appContext.startActivity(checkIntent);

                                }
                            });

                        } else {
                            // With the permission granted the call starts at once. NEW_TASK lets
                            // the start work even when context is not an activity.
                            context.startActivity(phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                });

            } else if (type.contains("GC")) {
                // GC result: no rebuy, and the pin, serial and operator divider rows are hidden,
                // leaving kind, name, amount, date and reference.
                buyAgain.setVisibility(View.GONE);
                txtOjectTitle.setText(G.resources.getString(R.string.kind));
                txtOperator.setText(pinProductName);
                layoutOperator.setVisibility(View.GONE);
                layoutPin.setVisibility(View.GONE);
                layoutPinDivider.setVisibility(View.GONE);
                layoutSerial.setVisibility(View.GONE);
            } else if (type.contains("AN")) {
                // AN result: the raw pin and serial are shown, the call button stops taking clicks
                // and its phone icon is hidden, and no rebuy is offered.
                buyAgain.setVisibility(View.GONE);
                callImage.setClickable(false);
                txtOjectTitle.setText(G.resources.getString(R.string.kind));
                txtOperator.setText(pinProductName);
                txtSerial.setText(serialStr);
                txtPin.setText(pinStr);
                imgPhone.setVisibility(View.GONE);
            }
            // The amount is shown as received, without the G.formatAmount call used by top-up
            // receipts. These three rows are filled for every type.
            txtAmount.setText(unitAmount);
            txtDate.setText(date);
            txtRefId.setText(tranId);

            Log.i("LOG", date);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "JSONException in pin product dialogs manager is: " + e);
        }
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              PIN PRODUCT - SMS
       * *****************************************
      *******************************************/

    private static Dialog createPinProductSmsDialog(final Context context) {
        // Offline pin receipt built from flat keys TranId, PinProductKind, PinProductName,
        // UnitAmount, Date, Pin and Serial, and nothing is stored. PinProductName serves as the
        // operator code: it names the label resource and picks the dial prefix. Serial must be
        // present, yet its row and dividers are hidden. Any missing key returns null.
        Dialog dialog = null;
        try {
            G.logDebug("Pin Product SMS");
            String tranId = transaction.getString("TranId"), pinProductKind = transaction.getString("PinProductKind"), pinProductName = transaction.getString("PinProductName"), unitAmount = transaction.getString("UnitAmount"), date = transaction.getString("Date"), pinStr = transaction.getString("Pin"), serialStr = transaction.getString("Serial");

            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_pin);

            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            LinearLayout layoutSerial = (LinearLayout) dialog.findViewById(R.id.lnrSerial);
            LinearLayout callImage = (LinearLayout) dialog.findViewById(R.id.ButtonCall);
            final LinearLayout layoutBanks = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

            TextView txtOperator = (TextView) dialog.findViewById(R.id.TextOperator);
            TextView txtPin = (TextView) dialog.findViewById(R.id.TextPin);
            TextView txtSerial = (TextView) dialog.findViewById(R.id.TextSerial);
            TextView txtAmount = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextRefId);

            final Button buyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);
            final Dialog dialogRef = dialog;
            Log.i("LOG", "pin product name is: " + pinProductName);
            // PinProductName lower-cased must name a string resource, so "Xyz" looks up xyz.
            int operatorId = G.resources.getIdentifier(pinProductName.toLowerCase(), "string", G.appContext.getPackageName());

            txtOperator.setText(G.resources.getString(operatorId));
            // This uses the same prefix table as the online pin receipt, keyed on the product name
            // instead of a split type.
            switch (pinProductName) {
                case "RTL":
                    dialCode = "*141*" + pinStr + "#";
                    break;
                case "MTN":
                    dialCode = "*141*" + pinStr + "#";
                    break;
                case "MCI":
                    dialCode = "*140*#" + pinStr + "#";
                    break;
                case "TAL":
                    dialCode = "*140*" + pinStr + "#";
                    break;
            }
            txtPin.setText(dialCode);
            layoutSerial.setVisibility(View.GONE);
            dialog.findViewById(R.id.lnrSerialTopDivider).setVisibility(View.GONE);
            dialog.findViewById(R.id.lnrSerialBottomDivider).setVisibility(View.GONE);
            // Copying and the toast happen at build time, even if the returned dialog is never
            // shown.
            G.copyToClipboard(dialCode);
            Toast.makeText(G.appContext, context.getString(R.string.charge_copied), Toast.LENGTH_LONG).show();
            txtAmount.setText(unitAmount);
            txtDate.setText(date + "");
            txtType.setText(context.getString(R.string.offline));
            txtRefId.setText(tranId + "");
            // Inside this listener, dialog names the permission dialog, which shadows the receipt;
            // the receipt is reached through dialogRef.
            callImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each "#" is encoded, so "*140*#1234#" becomes "tel:*140*%231234%23".
                    String komle = "tel:" + dialCode.replace("#", Uri.encode("#"));
                    Intent phoneIntent = new Intent("android.intent.action.CALL",
                            Uri.parse(komle));
                    if (ContextCompat.checkSelfPermission(G.currentActivity, permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

                        final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_need_permission);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();

                        TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);
                        txtDescription.setText(G.resources.getString(R.string.call_permission_description));

                        Button btnUnderstand = (Button) dialog.findViewById(R.id.btnUnderstand);
                        btnUnderstand.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                Intent checkIntent = new Intent(G.appContext, PermissionsResultActivity.class);
                                checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                checkIntent.putExtra("service", "operatorsServices");
                                checkIntent.putExtra("operator", dialCode);
                                G.appContext.startActivity(checkIntent);

                            }
                        });

                    } else {

                        context.startActivity(phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                    }
                }
            });
            final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
            buyAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vibrator.vibrate(30);
                    // Same toggle as the other receipts, flipping the static flag on each tap.
                    if (expanded) {
                        layoutBanks.setVisibility(View.VISIBLE);
                        buyAgain.setText(G.resources.getString(R.string.closing));
                        expanded = false;
                    } else {
                        layoutBanks.setVisibility(View.GONE);
                        buyAgain.setText(G.resources.getString(R.string.buy_again));
                        expanded = true;
                    }
                }
            });


            try {
                JSONArray paymentArray = new JSONArray(G.paymentGateways);
                for (int i = 0; i < paymentArray.length(); i++) {
                    String bankName = "Bank" + paymentArray.get(i);
                    if (!paymentArray.get(i).equals("USSD") && !paymentArray.get(i).equals("Mobile")) {
                        bankName = "BankInternet";
                    }
                    final int identifier = G.resources.getIdentifier(bankName, "id", G.appContext.getPackageName());
                    if (identifier != 0) {
                        LinearLayout layoutBank = (LinearLayout) dialog.findViewById(identifier);
                        layoutBank.setVisibility(View.VISIBLE);

                        layoutBank.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                vibrator.vibrate(30);
                                dialogRef.dismiss();
                                Resources res = v.getResources();

                                String identifierName = res.getResourceEntryName(identifier).replace("Bank", "");


                                PaymentHelper.UssdPurchase ussdPurchase = new PaymentHelper.UssdPurchase();
                                PaymentHelper.ZarinpalPurchase zarinpalPurchase = new PaymentHelper.ZarinpalPurchase();
                                PaymentHelper.WebPurchase webPurchase = new PaymentHelper.WebPurchase();

                                switch (identifierName) {
                                    case "USSD":
                                        // The USSD case passes PinProductName upper-cased as the
                                        // operator, together with the phone from G.userPrefs and
                                        // the unit price.
                                        ussdPurchase.pinUssd(G.userPrefs.getString("phone", ""), pinProductName.toUpperCase(), unitAmount);
                                        break;
                                    case "Zarinpal":
                                        zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone", ""), pinProductKind, G.userPrefs.getString("email", ""), "Zarinpal");
                                        break;
                                    case "Mobile":
                                        webPurchase.buyProduct(pinProductKind, G.userPrefs.getString("phone", ""), G.userPrefs.getString("phone", ""), G.userPrefs.getString("email", ""));
                                        break;
                                    case "Internet":
                                        zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone", ""), pinProductKind, G.userPrefs.getString("email", ""), "");
                                        break;
                                }
                            }
                        });
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("LOG", "payment JSONException: " + e);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              BILL
       * *****************************************
      *******************************************/

    private static Dialog createBillDialog(Context context) {
        // Online bill receipt. It reads refId, date, products.price and the details billId,
        // paymentId and optional billType, passes a row to G.database.insert for table "bill",
        // then fills the bill layout with an image chosen by billType. No rebuy or payment options
        // are offered. Any missing required key returns null.
        Dialog dialog = null;
        try {
            G.logDebug("Bill");
            G.logDebug("object: " + transaction);

            String tranId = transaction.getString("refId"), date = transaction.getString("date");
            JSONObject tranProducts = transaction.getJSONObject("products");
            String amount = tranProducts.getString("price"), count = tranProducts.getString("count");
            JSONObject details = tranProducts.getJSONObject("details");
            // optString makes billType "" when absent, which turns the image lookup into the bare
            // name "bill".
            String billType = details.optString("billType"), billId = details.getString("billId"), paymentId = details.getString("paymentId");
            Log.i("LOG", "bill type: " + billType);

            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "100");
            contentValues.put("tran_id", tranId + "");
            contentValues.put("bill_type", billType + "");
            // ref_id repeats tran_id, since both come from refId.
            contentValues.put("ref_id", tranId + "");
            contentValues.put("bill_amount", amount + "");
            contentValues.put("bill_id", billId + "");
            contentValues.put("payment_id", paymentId + "");
            contentValues.put("date", date);
            contentValues.put("isOffline", "0");


            // As in the other online builders, an insert failure is only logged, and the dialog is
            // still built.
            try {
                G.database.insert("bill", null, contentValues);
            } catch (Exception e) {
                G.logDebug("problem in saving bill on getDialog: " + e.getMessage());
            }
            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_bill);
            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            ImageView BillImage = (ImageView) dialog.findViewById(R.id.ImageBill);
            // set values for custom dialog components - text, image and button
            TextView txtBillId = (TextView) dialog.findViewById(R.id.TextBillID);
            TextView txtPaymmentID = (TextView) dialog.findViewById(R.id.TextPaymentID);
            TextView txtAmount = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextRefId);

            txtBillId.setText(billId);
            txtPaymmentID.setText(paymentId);
            // The bill amount is shown as received, without formatting.
            txtAmount.setText(amount);
            txtDate.setText(date);

            txtType.setText(context.getString(R.string.online));
            txtRefId.setText(tranId);
            // The image name is "bill" plus the type, so billType "2" looks up drawable bill2. An
            // unknown name yields id 0, and setBackgroundResource(0) leaves no background image.
            int identity = context.getResources().getIdentifier("bill" + billType, "drawable", context.getPackageName());
            BillImage.setBackgroundResource(identity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dialog;
    }


      /*
       * *****************************************
       * *****************************************
       *              BILL - SMS
       * *****************************************
      *******************************************/

    private static Dialog createBillSmsDialog(Context context) {
        // Offline bill receipt built from flat keys. It fills the same bill layout as the online
        // one with the offline label and stores nothing. Any missing or mistyped key returns null.
        Dialog dialog = null;
        try {
            // BillType is read with getInt, so a numeric string such as "3" becomes 3 and then "3"
            // again. A non-numeric value throws JSONException.
            String tranId = transaction.getString("TranId"), billType = transaction.getInt("BillType") + "", amount = transaction.getString("BillAmount"), billId = transaction.getString("BillId"), paymentId = transaction.getString("PaymentId"), date = transaction.getString("Date");
            Log.i("LOG", "bill sms type: " + billType);

            int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            dialog = new Dialog(context, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_bill);
            LayoutParams lp = new LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (screenSize > 2) {
                lp.width = 540;
            } else {
                lp.width = LayoutParams.MATCH_PARENT;
            }

            dialog.getWindow().setAttributes(lp);

            ImageView BillImage = (ImageView) dialog.findViewById(R.id.ImageBill);
            // set values for custom dialog components - text, image and button
            TextView txtBillId = (TextView) dialog.findViewById(R.id.TextBillID);
            TextView txtPaymmentID = (TextView) dialog.findViewById(R.id.TextPaymentID);
            TextView txtAmount = (TextView) dialog.findViewById(R.id.TextAmount);
            TextView txtDate = (TextView) dialog.findViewById(R.id.TextDate);
            TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
            TextView txtRefId = (TextView) dialog.findViewById(R.id.TextRefId);

            txtBillId.setText(billId);
            txtPaymmentID.setText(paymentId);
            txtAmount.setText(amount);
            txtDate.setText(date);
            txtRefId.setText(tranId);
            // This uses the same "bill" plus type naming as the online bill image, so type 3 looks
            // up bill3.
            int identity = context.getResources().getIdentifier("bill" + billType, "drawable", context.getPackageName());
            BillImage.setBackgroundResource(identity);
            txtType.setText(context.getString(R.string.offline));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Returns the second '-'-separated part in upper or lower case, so ("CC-Xyz-5", false) gives
     * "XYZ". With no '-' or a null type, the exception is printed and "" is returned, so callers
     * must handle an empty name.
     */
    public static String getOperatorName(String type, boolean toLowerCase) {
        String operatorName = "";
        try {
            if (toLowerCase) {
                operatorName = type.split("[-]")[1].toLowerCase();
            } else {
                operatorName = type.split("[-]")[1].toUpperCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is "" when the split failed, and otherwise the cased part chosen by
        // toLowerCase.
        return operatorName;
    }

}

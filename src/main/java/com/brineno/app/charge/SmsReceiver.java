/*
 * Receives incoming SMS, rebuilds one body from its PDUs, and acts only on messages from a fixed
 * set of sender numbers whose body ends with a newline. handleMessage drops the first line of the
 * body and picks a message type from the string resource the rest contains. It collects every run
 * of digits and passes them to one of four handlers. Each handler maps the digit runs to fields by
 * position and inserts a row with status "100" and isOffline "1" into its own table through
 * G.database. It then opens a VIEW intent whose URI carries a base64-encoded JSON summary. The
 * static tranId and cellPhone carry values from handleMessage into handleInternetPackage.
 */
package com.brineno.app.charge;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.util.Log;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.network.DateFormatter;

import ir.aftabcharge.app.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Set only while parsing an internet-package message and never cleared. A later package
     * message without the matching line reuses the previous value. Before the first assignment it
     * is null, which the handlers write as the text "null".
     */
    static String tranId;
    static String cellPhone;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                // If the bundle has no "pdus" entry, object is null and reading its length throws.
                // The catch at the end of onReceive logs it.
                Object[] object = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[object.length];
                for (int i = 0; i < object.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) object[i]);
                }

                // An empty PDU array makes this index throw, which is also caught below.
                SmsMessage msgFirst = msgs[0];
                String sender = msgFirst.getDisplayOriginatingAddress();
                String msgBody = "";

                // A single PDU, or a replace-type message, uses the display body as is. Otherwise
                // the bodies of all parts are joined in arrival order to rebuild a long message.
                if (msgs.length == 1 || msgFirst.isReplace()) {
                    msgBody = msgFirst.getDisplayMessageBody();
                } else {
                    StringBuilder bodyText = new StringBuilder();
                    for (SmsMessage msg : msgs) {
                        bodyText.append(msg.getMessageBody());
                    }

                    msgBody = bodyText.toString();
                }
                G.logDebug("number is " + sender);

                // contains rather than equals, so a sender with extra surrounding digits, such as
                // a country prefix, still matches. The body must also end with a newline.
                if ((sender.contains("3000000001")
                        || sender.contains("50000000002")
                        || sender.contains("982100000003")
                        || sender.contains("10000000000004")
                        || sender.contains("30000000000005")
                        || sender.contains("9000000006")
                        || sender.contains("1000000007")
                        || sender.contains("9000000008"))
                        && msgBody.endsWith("\n")) { //known service sender numbers

                    // When G.currentActivity is null, DashboardActivity is started before the
                    // message is handled. FLAG_ACTIVITY_NEW_TASK lets it start from a context that
                    // is not an activity.
                    if (G.currentActivity==null) {
                        Intent dashBoardIntent = new Intent(G.appContext, DashboardActivity.class);
                        dashBoardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        G.appContext.startActivity(dashBoardIntent);}

                    G.logDebug("in hard Condition !");
                    G.logDebug("message is " + msgBody);
                    handleMessage(msgBody);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            G.logDebug("exception in sms receiver is: " + e);
        }

    }

    /**
     * Public and static, so it can run without a receiver instance. It writes the shared tranId
     * and cellPhone fields.
     */
    public static void handleMessage(String msgBody) {
        G.logDebug("handle message !");

        String messageBody = "";
        //remove line of sender
        int removeIndex = msgBody.indexOf('\n');
        messageBody = msgBody.substring(removeIndex+1);

        int type = -1;
        // The checks run in this order and the first resource found wins. For example, a body
        // containing both the bill and pin strings is handled as a bill.
        if (messageBody.contains(G.appContext.getString(R.string.pay_bill_regex))) {
            type = 0;
        } else if (messageBody.contains(G.appContext.getString(R.string.charge_pin_regex))) {
            type = 1;
        } else if (messageBody.contains(G.appContext.getString(R.string.mtn_package_regex))) {
            type = 2;
            String[] mtnMessage = messageBody.split("\\n");
            for (String line:mtnMessage) {
                // The text after the marker and its colon becomes cellPhone, with surrounding
                // spaces kept. A line with the marker but no colon is stored unchanged. Lines
                // matching the second marker set tranId the same way.
                if (line.contains("شماره")) {
                    cellPhone = line.replace("شماره:","");
                    G.logDebug("phone number is: " + cellPhone);
                }
                if (line.contains("ک پ")) {
                    tranId = line.replace("ک پ:","");
                    G.logDebug("tran id is: " + tranId);
                }
            }
        } else if (messageBody.contains(G.appContext.getString(R.string.charge_topup_regex))) {
            type = 3;
        }

        ArrayList<String> numbers = new ArrayList<>();
        // \d without UNICODE_CHARACTER_CLASS matches only ASCII 0-9, so digits in other scripts
        // are not collected, and any separator splits a value ("1,000" gives "1" and "000"). For
        // example, "... 5000 ... 12 ... 345" yields ["5000", "12", "345"] in order of appearance.
        if (type > -1) {
            //get numbers from message
            String patternStr = "(\\d+)";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(messageBody);
            while (matcher.find()) {
                numbers.add("" + matcher.group());
            }
        }

        G.logDebug("type is " + type + " with numbers " + numbers.toString());

        // Type -1 matches no case, so an unrecognised message is only logged.
        switch (type) {
            case 0://bill
                handleBill(messageBody, numbers);
                break;
            case 1://pin
                handlePinProduct(messageBody, numbers);
                break;
            case 2://internet package
                // The digit runs are not passed here. The package fields come from the first line
                // and from the static fields set above.
                handleInternetPackage(messageBody);
                break;
            case 3:
                handleTopUp(messageBody, numbers);
                break;
        }

    }

    /**
     * Reached only for type 2, so the package-string branch of detectOperator applies. The
     * resulting operator is the first line of the body.
     */
    private static void handleInternetPackage(String messageBody) {
            try {//handle InternetPackage
                // The first line of the body serves as the package name, and as the key passed to
                // G.getPackageIdAndCode and G.getMtnPackagePrice below.
                String operator = detectOperator(messageBody);


                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Type", "IN-SMS");
                jsonObject.put("Status", "Success");
                jsonObject.put("TranId", "" + tranId);
                jsonObject.put("PackageName", operator);
                jsonObject.put("Amount", "");
                jsonObject.put("Cellphone", "" + cellPhone);
                jsonObject.put("isOffline", true);
                jsonObject.put("OpenApplication", false);
                DateFormatter dateFormatter = new DateFormatter();
                jsonObject.put("Date", "" + dateFormatter.format(G.currentDate()));

                //internet.
                ContentValues contentValues = new ContentValues();
                contentValues.put("tran_id","" + tranId);
                contentValues.put("status", "100");
                contentValues.put("package_id", G.getPackageIdAndCode(operator));
                contentValues.put("package_name", operator);
                contentValues.put("amount", G.getMtnPackagePrice(operator));
                contentValues.put("cell_phone", "" + cellPhone);
                dateFormatter = new DateFormatter();
                contentValues.put("date", "" + dateFormatter.format(G.currentDate()));
                contentValues.put("isOffline", "1");
                // The insert has its own catch, so a database failure still lets the purchase view
                // open.
                try {
                    G.database.insert("internet_package", null, contentValues);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("LOG","sms internet package insert database exception: ",e);
                }

                try {
                    // Base64.DEFAULT adds line breaks and may pad with '='. Uri.encode escapes
                    // these so they survive as one query value.
                    String base64Data = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
                    Intent intent = new Intent("android.intent.action.VIEW",
                            Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(base64Data)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    G.appContext.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("LOG","sms internet package base64 exception: ",e);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG","internet package exception: ",e);
            }
    }

    /**
     * Expects at least three digit runs: [0] amount, [1] cell phone, [2] transaction id. With
     * fewer, numbers.get throws into the outer catch, and nothing is saved or opened.
     */
    private static void handleTopUp(String messageBody, ArrayList<String> numbers) {

        try {
            String operator = detectOperator(messageBody);

            // For MTN only: if the amazing_sms resource text appears, the operator becomes "MTN!".
            // Otherwise, a cell phone starting with "094" makes it "WiMax". For example, numbers
            // ["5000", "094...", "77"] with no amazing text give "WiMax".
            if (operator.equals("MTN")) {
                if (messageBody.contains(G.appContext.getString(R.string.amazing_sms))) {
                    operator += "\u0021" ;
                } else {
                    if (numbers.get(1).startsWith("094")) {
                        operator = "WiMax";
                    }
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Type", "TopUp-SMS");
            jsonObject.put("Status", "Success");
            jsonObject.put("TranId", "" + numbers.get(2));
            jsonObject.put("Operator", "" + operator);
            jsonObject.put("Amount", "" + numbers.get(0));
            jsonObject.put("Cellphone", "" + numbers.get(1));
            jsonObject.put("isOffline", true);
            jsonObject.put("OpenApplication", false);
            DateFormatter dateFormatter = new DateFormatter();
            jsonObject.put("Date", "" + dateFormatter.format(G.currentDate()));

            //topup
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "100");
            contentValues.put("tran_id", "" + numbers.get(2));
            contentValues.put("operator", "" + operator);
            contentValues.put("amount", "" + numbers.get(0));
            contentValues.put("cell_phone", "" + numbers.get(1));
            dateFormatter = new DateFormatter();
            contentValues.put("date", "" + dateFormatter.format(G.currentDate()));
            contentValues.put("isOffline", "1");
            try {
                // This catch only prints the trace, then still opens the purchase view below.
                G.database.insert("topup", null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                String base64Data = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(base64Data)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                G.appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG","sms top up base64 exception: ",e);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG","top up exception: ",e);
        }

    }

    /**
     * Returns the label for the first resource found in the body, or "" when none is found.
     * mtn_package_regex is checked before mtn, so a package message returns its first line rather
     * than "MTN".
     */
    private static String detectOperator(String messageBody) {

        String operator = "";
        if (messageBody.contains(G.appContext.getString(R.string.mtn_package_regex))) {
            // first line holds the package name
            String[] messages = messageBody.split("\\n");
            Log.i("LOG", "messageBody is: " + messages[0]);
            operator = messages[0];

        } else if (messageBody.contains(G.appContext.getString(R.string.mtn))) {
            operator = "MTN";
        } else if(messageBody.contains(G.appContext.getString(R.string.mci))) {
            operator = "MCI";
        } else if(messageBody.contains(G.appContext.getString(R.string.rtl))) {
            operator = "RTL";
        } else if(messageBody.contains(G.appContext.getString(R.string.tal))) {
            operator = "TAL";
        }
        return operator;
    }

    /**
     * Expects at least three digit runs: [0] unit amount, [1] pin, [2] transaction id. With fewer,
     * the outer catch ends the handling, and nothing is stored or opened.
     */
    private static void handlePinProduct(String messageBody, ArrayList<String> numbers) {
        try {
            //handle pin product
            G.logDebug(numbers.toString());

            String operator = detectOperator(messageBody);


            // For example, operator "MCI" with numbers[0] "10000" gives "CC-MCI-10000". An empty
            // operator gives "CC--10000".
            String pinProductKind = "CC-" + operator + "-" + numbers.get(0);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Type", "PinProduct-SMS");
            jsonObject.put("Status", "Success");
            jsonObject.put("TranId", "" + numbers.get(2));
            jsonObject.put("PinProductKind", "" + pinProductKind);
            jsonObject.put("PinProductName", operator);
            jsonObject.put("UnitAmount", "" + numbers.get(0));
            jsonObject.put("Count", "");
            jsonObject.put("Serial", "");
            jsonObject.put("Pin", numbers.get(1));
            jsonObject.put("isOffline", true);
            jsonObject.put("openApp", false);
            DateFormatter dateFormatter = new DateFormatter();
            jsonObject.put("Date", "" + dateFormatter.format(G.currentDate()));

            // The row keeps pin_product_name empty and count "1", while the JSON carries the
            // operator as the name and an empty count.
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "100");
            contentValues.put("tran_id", "" + numbers.get(2));
            contentValues.put("pin_product_kind", "" + pinProductKind);
            contentValues.put("pin_product_name", "");
            contentValues.put("unit_amount", "" + numbers.get(0));
            contentValues.put("count", "1");
            contentValues.put("pin", "" + numbers.get(1));
            contentValues.put("serial", "");
            dateFormatter = new DateFormatter();
            contentValues.put("date", dateFormatter.format(G.currentDate()));
            contentValues.put("isOffline", "1");
            //save pin
            try {
                G.database.insert("pin", null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG","sms pin insert exception: ",e);
            }

            // The insert above is caught on its own, so the view still opens after a database
            // failure.
            try {
                String base64Data = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
                // the encoded data contains the pin, so only its length is logged
                Log.i("LOG", "internet package base64 is: " + base64Data.length());
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(base64Data)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                G.appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG","sms pin base64 exception: ",e);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "sms pin exception: ", e);
        }
    }

    /**
     * Expects at least four digit runs: [0] bill id, [1] payment id, [2] amount, [3] transaction
     * id. With fewer, the outer catch ends the handling, and nothing is saved or opened.
     */
    private static void handleBill(String messageBody, ArrayList<String> numbers) {
        //handle bill
        try {

            String billType;

            // The first matching resource decides the code. Only 1 to 6, 8 and 9 are assigned, and
            // a body matching none stores "".
            if (messageBody.contains(G.appContext.getString(R.string.BillType1))) {
                billType = "1";
            } else if (messageBody.contains(G.appContext.getString(R.string.BillType2))) {
                billType = "2";
            } else if (messageBody.contains(G.appContext.getString(R.string.BillType3))) {
                billType = "3";
            } else if (messageBody.contains(G.appContext.getString(R.string.BillType4))) {
                billType = "4";
            } else if (messageBody.contains(G.appContext.getString(R.string.BillType5))) {
                billType = "5";
            } else if (messageBody.contains(G.appContext.getString(R.string.BillType6))) {
                billType = "6";
            } else if (messageBody.contains(G.appContext.getString(R.string.BillType8))) {
                billType = "8";
            } else if (messageBody.contains(G.appContext.getString(R.string.BillType9))) {
                billType = "9";
            } else {
                billType = "";
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Type", "Bill-SMS");
            jsonObject.put("Status", "Success");
            // For example, digit runs "111", "222", "30000", "444" give BillId 111, PaymentId 222,
            // BillAmount 30000 and TranId 444.
            jsonObject.put("TranId", "" + numbers.get(3));
            jsonObject.put("BillType", "" + billType);
            jsonObject.put("BillAmount", "" + numbers.get(2));
            jsonObject.put("BillId", "" + numbers.get(0));
            jsonObject.put("PaymentId", "" + numbers.get(1));
            jsonObject.put("isOffline", true);
            jsonObject.put("openApp", false);
            DateFormatter dateFormatter = new DateFormatter();
            jsonObject.put("Date", "" + dateFormatter.format(G.currentDate()));

            //save bill in database
            //bill
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", "100");
            contentValues.put("tran_id","" + numbers.get(3));
            contentValues.put("bill_type", "" + billType);
            contentValues.put("bill_amount", "" + numbers.get(2));
            contentValues.put("bill_id", "" + numbers.get(0));
            contentValues.put("payment_id", "" + numbers.get(1));
            dateFormatter = new DateFormatter();
            contentValues.put("date", "" + dateFormatter.format(G.currentDate()));
            contentValues.put("isOffline", "1");
            //save bill
            try {
                G.database.insert("bill", null, contentValues);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG","sms bill insert exception: ",e);
            }

            try {
                // This runs even if the insert failed, because that failure is caught separately
                // above.
                String base64Data = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.DEFAULT);
                Intent intent = new Intent("android.intent.action.VIEW",
                        Uri.parse(G.appContext.getString(R.string.schemaPrefix) + "://purchase/?data=" + Uri.encode(base64Data)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                G.appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("LOG","sms bill base64 exception: ",e);
            }
        } catch (Exception e) {
            // Reached on a JSONException, or on an index error from too few digit runs.
            e.printStackTrace();
            Log.i("LOG", "sms bill exception: ", e);
        }
    }

}

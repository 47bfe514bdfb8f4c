/*
 * Lists purchased pins. getView reuses or inflates adapter_pin and binds each PinItem through a
 * PinViewHolder. Binding shows the pin, grouped amount, date and operator image, and sets the
 * delete checkbox from item.mode. It also keeps the pin and id lists reached through G in step
 * with checkbox changes, toggling BaseActivity's mark-all and unmark-all labels. Tapping the row
 * opens a details dialog that builds a dial code, copies it, offers a call (asking for CALL_PHONE
 * first if it is missing), and shows buy-again buttons from G.paymentGateways that start a USSD,
 * web or gateway purchase.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BaseActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.network.DialogManager;
import com.brineno.app.charge.network.PaymentHelper.UssdPurchase;
import com.brineno.app.charge.network.PaymentHelper.WebPurchase;
import com.brineno.app.charge.network.PaymentHelper.ZarinpalPurchase;
import com.brineno.app.charge.model.PinItem;

import ir.aftabcharge.app.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PinAdapter3 extends ArrayAdapter<PinItem> {

    public PinAdapter3(ArrayList<PinItem> data) {
        // The layout id is also passed up, but getView below inflates rows itself and never calls
        // super.getView.
        super(G.appContext, R.layout.adapter_pin, data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the item for this position

        final PinItem item = getItem(position);

        // Get the rootView for the item layout, if it is available
        // (recycled), inflate otherwise ;)
        // Then initialize the viewHolder with the item rootView.
        // Finally "attach" the data to the views.

        PinViewHolder viewHolder;
        View rootView = convertView;

        // The layout is inflated and a holder created only for a new row. Recycled rows bring
        // their holder back through the tag.
        if (rootView == null) {
            rootView = G.layoutInflater.inflate(R.layout.adapter_pin, parent,
                    false);
            viewHolder = new PinViewHolder(rootView);
            rootView.setTag(viewHolder);

        } else {
            viewHolder = (PinViewHolder) rootView.getTag();

        }
        // bind changes the lists reached through G on every call, so any rebind, including one
        // caused by scrolling, also alters those lists.
        viewHolder.bind(this, item, position);

        return rootView;

    }

    // Class to cache the rootView, to improve the speed

    private static class PinViewHolder {

        ImageView operatorImage;
        TextView pinText;
        TextView amountText;
        TextView dateText;
        LinearLayout statusLayout;
        LinearLayout buttonRoot;
        CheckBox deleteCheck;
        /**
         * dialCode is set when the details dialog is built and is read later by that dialog's call
         * and permission clicks.
         */
        String dialCode;
        /**
         * When detailsVisible is true, the bank layout is hidden and the next buy-again tap shows
         * it. The flag lives in the holder, so every dialog opened from this row view shares it.
         */
        boolean detailsVisible = true;
        /**
         * The format is created once per holder using the default locale, and both the row and the
         * dialog use it.
         */
        NumberFormat amountFormat = NumberFormat.getNumberInstance();

        public PinViewHolder(View rootView) {

            operatorImage = (ImageView) rootView.findViewById(R.id.ImageOperator);
            pinText = (TextView) rootView.findViewById(R.id.TextPin);
            amountText = (TextView) rootView.findViewById(R.id.TextAmount);
            dateText = (TextView) rootView.findViewById(R.id.TextDate);
            statusLayout = (LinearLayout) rootView.findViewById(R.id.LayoutStatus);
            buttonRoot = (LinearLayout) rootView.findViewById(R.id.ButtonRoot);
            deleteCheck = (CheckBox) rootView.findViewById(R.id.chkDelete);

        }

        public void bind(final ArrayAdapter<PinItem> adapter, final PinItem item, final int position) {

            // After these four steps, completedIds holds whatever seenIds holds, and that now
            // includes this item's id.
            G.completedIds.add(item.id);
            G.seenIds.addAll(G.completedIds);
            G.completedIds.clear();
            G.completedIds.addAll(G.seenIds);

            // The previous binding's listener is taken off first, so setChecked below reaches no
            // listener of another item.
            deleteCheck.setOnCheckedChangeListener(null);
            // A null status throws on the string switch.
            switch (item.mode) {

                // Status "2" is preselected: the row joins pinList, and pendingIds is replaced by
                // completedIds, which here mirrors seenIds.
                case "2":
                    // adapter.getItem(position) is the same item this bind received. After the add
                    // and the two copies, pinList ends up holding what selectedPins holds.
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(true);
                    G.pinList.add(adapter.getItem(position));
                    G.selectedPins.addAll(G.pinList);
                    G.pinList.clear();
                    G.pinList.addAll(G.selectedPins);
                    G.pendingIds.clear();
                    G.pendingIds.addAll(G.completedIds);
                    break;
                // Mode "0" hides the checkbox, shows the operator image and empties pinList,
                // pendingIds, seenIds and completedIds. Binding such a row therefore drops any
                // selection gathered from earlier rows.
                case "0":
                    deleteCheck.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheck.setChecked(false);
                    G.pinList.removeAll(G.pinList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;
                // Mode "3" clears the same four lists as "0", but keeps the checkbox visible and
                // unchecked.
                case "3":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(false);
                    G.pinList.removeAll(G.pinList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;
                // Mode "1" shows an unchecked checkbox and leaves every list untouched.
                case "1":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(false);
                    break;
                // Any other mode looks like "0" on screen but leaves the lists unchanged.
                default:
                    deleteCheck.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheck.setChecked(false);
                    break;
            }

            // Update the pinList and the marking labels, based on the state of checkbox

            deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // G.isReady holds the state of the most recent checkbox change from any row.
                    G.isReady = isChecked;

                    if (G.isReady) {
                        Log.i("LOG", "items 1: " + G.pendingIds);
                        // On a check, both the pin and its id are appended. Checking the last
                        // unchecked row makes pinList's size equal the adapter count and swaps the
                        // labels.
                        G.pinList.add(adapter.getItem(position));
                        G.pendingIds.add(item.id);

                        // If all the items in list are checked, change the marking label to "No Mark"

                        if (G.pinList.size() == adapter.getCount()) {
                            BaseActivity.markAllText.setVisibility(View.GONE);
                            BaseActivity.unmarkAllText.setVisibility(View.VISIBLE);
                        }
                        // A check always clears isSyncing, so a later uncheck takes the plain
                        // removal path.
                        G.isSyncing = false;
                    }

                    else if (!G.isReady) {
                        // If isSyncing is set, an uncheck first empties all four lists and clears
                        // the flag. The removal steps below then find nothing to remove.
                        if(G.isSyncing){
                            G.pinList.removeAll(G.pinList);
                            G.pendingIds.removeAll(G.pendingIds);
                            G.seenIds.clear();
                            G.completedIds.clear();
                            G.isSyncing = false;
                        }
                    }

                    // This block runs after the branch above for every uncheck, whether or not the
                    // lists were just emptied.
                    if (!G.isReady) {
                        // remove(Object) drops a single matching entry, so a pin that was added
                        // twice keeps one copy.
                        G.pinList.remove(adapter.getItem(position));

                        // Only the first occurrence of the id is removed, by index; an id that
                        // is not present leaves pendingIds unchanged.
                        int removeIndex = G.pendingIds.indexOf(item.id);

                        if (removeIndex >= 0) G.pendingIds.remove(removeIndex);
                        // Any uncheck clears seenIds and completedIds, and the next bind rebuilds
                        // them from the rows it binds.
                        G.seenIds.clear();
                        G.completedIds.clear();

                        // If all the checkbox are unchecked, change the marking label to "Mark All"

                        if (G.pinList.isEmpty()) {
                            BaseActivity.markAllText.setVisibility(View.VISIBLE);
                            BaseActivity.unmarkAllText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Get the operator image id, based on the product code

            final String operator = DialogManager.getOperatorName(item.productKind, false);
            // The image is looked up by name at run time. If no drawable is called operator_
            // followed by the lower-cased operator name, getIdentifier returns 0 and the row shows
            // no image.
            final int imageId = G.resources.getIdentifier("operator_" + operator.toLowerCase(), "drawable",
                    G.currentActivity.getPackageName());

            operatorImage.setImageResource(imageId);

            // Generating Pin amount and date

            pinText.setText(item.pin);

            // item.unitAmount must be a whole number within int range, or parseInt throws and the
            // row fails to bind. Grouping follows the default locale, e.g. 20000 shows as 20,000 in
            // an English locale.
            final int amount = Integer.parseInt(item.unitAmount);
            // The parsed amount is kept final so that the dialog below can format it again without
            // parsing twice.
            amountText.setText(amountFormat.format(amount));
            dateText.setText(item.date);

            buttonRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Find the screen size, to set the width of dialog based on that

                    int screenLayout = G.appContext.getResources().getConfiguration().screenLayout;
                    // Masking keeps only the size bits of screenLayout, so the comparison below is
                    // between size constants such as NORMAL and LARGE.
                    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

                    // Creating a custom dialog

                    final Dialog dialog = new Dialog(
                            G.currentActivity, R.style.BrineNoTranslucent);

                    // The title feature has to be requested before setContentView, or the dialog
                    // throws.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_pin);

                    // Find window object and stores its attributes in a temp variable

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    Window window = dialog.getWindow();
                    // The window's current attributes are copied so that only the width changes
                    // when they are set back.
                    lp.copyFrom(window.getAttributes());

                    // Screens larger than normal get a fixed width, the rest fill the width

                    if (screenLayout > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        // The width is in pixels, as LayoutParams.width always is.
                        lp.width = 540;
                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    }

                    // The attributes are applied before show(), so the dialog opens at this width.
                    window.setAttributes(lp);

                    // Find the items on Layout

                    final LinearLayout layoutStatus = (LinearLayout) dialog
                            .findViewById(R.id.layoutStatus);
                    final LinearLayout serialLayout = (LinearLayout) dialog
                            .findViewById(R.id.lnrSerial);
                    final LinearLayout pinDividerLayout = (LinearLayout) dialog.findViewById(R.id.layoutPinDivider);

                    LinearLayout callButtonLayout = (LinearLayout) dialog.findViewById(R.id.ButtonCall);
                    final LinearLayout bankLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

                    final TextView textTitle = (TextView) dialog.findViewById(R.id.TextStatus);
                    final TextView textOperator = (TextView) dialog.findViewById(R.id.TextOperator);
                    final TextView textPin = (TextView) dialog.findViewById(R.id.TextPin);
                    final TextView textSerial = (TextView) dialog
                            .findViewById(R.id.TextSerial);
                    final TextView textAmount = (TextView) dialog
                            .findViewById(R.id.TextAmount);
                    final TextView textDate = (TextView) dialog
                            .findViewById(R.id.TextDate);
                    final TextView typeTxt = (TextView) dialog
                            .findViewById(R.id.txtType);
                    final TextView textRefId = (TextView) dialog
                            .findViewById(R.id.TextRefId);

                    final Button btnBuyAgain = (Button) dialog.findViewById(R.id.btnBuyAgain);

                    if (item.isOffline) {
                        typeTxt.setText(G.appContext.getString(R.string.offline));
                    } else {
                        typeTxt.setText(G.appContext.getString(R.string.online));
                    }

                    int titleId;
                    int drawableId;

                    // The result code 100 means that the pin is bought successfully

                    if (item.status.equals("100")) {

                        drawableId = R.drawable.dialog_header_green;
                        titleId = R.string.success;

                    } else {

                        drawableId = R.drawable.dialog_header_red;
                        titleId = R.string.unsuccess;

                    }

                    layoutStatus.setBackgroundResource(drawableId);
                    textTitle.setText(G.resources.getString(titleId));

                    // The operator name is also looked up as a string resource by its lower-cased
                    // name. A missing name gives id 0, and getString then throws
                    // Resources.NotFoundException.
                    int operatorNameId = G.resources.getIdentifier(operator.toLowerCase(), "string",
                            G.currentActivity.getPackageName());
                    textOperator.setText(G.resources.getString(operatorNameId));

                    // Each of the four operator codes wraps the pin in a fixed prefix and a
                    // closing #. An operator that matches none of them leaves dialCode unchanged.
                    if (operator.equals("MCI")) {
                        // For example, pin 1234 gives *140*#1234# in this branch and *141*1234# in
                        // the next.
                        dialCode =  "*140*#" + item.pin + "#";
                    }

                    else if (operator.equals("MTN")) {
                        dialCode =  "*141*" + item.pin + "#";
                    }

                    else if (operator.equals("RTL")) {
                        dialCode = "*141*" + item.pin + "#";
                    }

                    else if (operator.equals("TAL")) {
                        dialCode = "*140*" + item.pin + "#";
                    }

                    // Set the dialcode

                    textPin.setText(dialCode);

                    // Copy the dialcode to clipboard

                    G.copyToClipboard(dialCode);

                    Toast.makeText(G.appContext, "\u0631\u0645\u0632 \u0634\u0627\u0631\u0698 \u06a9\u067e\u06cc \u0634\u062f", Toast.LENGTH_LONG).show();
                    Log.i("LOG", "pin serial number is: " + item.serial);

                    // An empty serial hides both the serial row and its divider, and a null serial
                    // throws on equals.
                    if (item.serial.equals("")) {
                        serialLayout.setVisibility(View.GONE);
                        pinDividerLayout.setVisibility(View.GONE);
                    } else {
                        textSerial.setText(item.serial);
                    }
                    // The amount is the value parsed at bind time, formatted with the holder's
                    // NumberFormat.
                    textAmount.setText(amountFormat.format(amount));
                    textDate.setText(item.date);
                    textRefId.setText(item.tranId);

                    callButtonLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // # is percent-encoded because a raw # would start a URI fragment and
                            // cut the code short; *141*1234# becomes tel:*141*1234%23.
                            String uri = "tel:" + dialCode.replace("#", Uri.encode("#"));

                            // ACTION_CALL needs CALL_PHONE, so without it an explanation dialog
                            // appears instead. Its button hands the dial code to
                            // PermissionsResultActivity in the "operator" extra.
                            if (ContextCompat.checkSelfPermission(G.currentActivity,
                                    android.Manifest.permission.CALL_PHONE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                final Dialog permissionDialog = new Dialog(G.currentActivity,R.style.BrineNoTranslucent);
                                permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                permissionDialog.setContentView(R.layout.dialog_need_permission);
                                // Touches outside do not dismiss the dialog, so leaving it means
                                // tapping the button or pressing back.
                                permissionDialog.setCanceledOnTouchOutside(false);
                                permissionDialog.show();


                                TextView txtDescription = (TextView) permissionDialog.findViewById(R.id.txtDescription);
                                txtDescription.setText(G.resources.getString(R.string.call_permission_description));

                                Button btnUnderstand = (Button) permissionDialog.findViewById(R.id.btnUnderstand);
                                btnUnderstand.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        permissionDialog.dismiss();
                                        Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                        // The activity is started from the application context,
                                        // which is not an Activity, so FLAG_ACTIVITY_NEW_TASK is
                                        // required.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("service","operatorsServices");
                                        intent.putExtra("operator",dialCode);
                                        G.appContext.startActivity(intent);
                                    }
                                });
                            }
                            else {
                                // Perform operation which requires call permission
                                G.currentActivity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
                            }
                        }
                    });

                    // Initializing all the payment gateway buttons

                    // Set a boolean variable detailsVisible to true

                    if (!dialog.isShowing()) {
                        // The dialog is not shown until the end of this handler, so this always
                        // resets the flag. Every newly opened dialog therefore starts with the
                        // bank layout hidden.
                        detailsVisible = true;
                    }

                    final Vibrator mv = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);

                    // Show or hide the bank layout on each click

                    btnBuyAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Short vibration

                            mv.vibrate(30);

                            // Each tap flips between showing the banks with a closing label and
                            // hiding them with the buy-again label.
                            if (detailsVisible) {

                                bankLayout
                                        .setVisibility(View.VISIBLE);

                                btnBuyAgain
                                        .setText(G.resources.getString(R.string.closing));

                                detailsVisible = false;

                            } else {

                                bankLayout
                                        .setVisibility(View.GONE);

                                btnBuyAgain
                                        .setText(G.resources.getString(R.string.buy_again));

                                detailsVisible = true;

                            }
                        }
                    });

                    // Check for available gateways according to payment gateways array

                    try {

                        String buttonId;
                        int buttonResId;

                        // G.paymentGateways has to parse as a JSON array. A parse failure is
                        // caught below; it skips every gateway button, but the dialog still shows.
                        final JSONArray paymentJsonArray = new JSONArray(G.paymentGateways);

                        for (int i = 0; i < paymentJsonArray.length(); i++) {

                            // Entries "USSD" and "Mobile" map to BankUSSD and BankMobile, and any
                            // other entry maps to BankInternet. For example, ["USSD","X"] enables
                            // BankUSSD and BankInternet.
                            buttonId = "Bank" + paymentJsonArray.get(i);

                            if (paymentJsonArray.get(i).equals("USSD") || paymentJsonArray.get(i).equals("Mobile")) {
                                buttonId = "Bank" + paymentJsonArray.get(i);
                            } else {
                                buttonId = "BankInternet";
                            }

                            // getIdentifier returns 0 when the layout defines no such id, and that
                            // entry is skipped.
                            buttonResId = G.resources.getIdentifier(buttonId, "id", G.appContext.getPackageName());

                            if (buttonResId == 0) {
                                continue;
                            }

                            final LinearLayout bankButtonLayout = (LinearLayout) dialog.findViewById(buttonResId);
                            bankButtonLayout.setVisibility(View.VISIBLE);

                            // Get the id name, strip "Bank",
                            // and start the matching purchase with it

                            final int internalButtonResId = buttonResId;

                            bankButtonLayout.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mv.vibrate(30);
                                            // The dialog closes before the purchase starts.
                                            dialog.dismiss();

                                            // The id is captured per loop pass, and its entry name
                                            // minus "Bank" picks the purchase below; BankInternet
                                            // becomes Internet.
                                            int resId = internalButtonResId;

                                            Resources resources = view.getResources();
                                            String button = resources.getResourceEntryName(resId);

                                            button = button.replace("Bank", "");

                                            final UssdPurchase ussdPurchase = new UssdPurchase();
                                            ZarinpalPurchase zarinpalPurchase = new ZarinpalPurchase();
                                            WebPurchase webPurchase = new WebPurchase();

                                            // USSD pays with the saved phone, the operator and the
                                            // unit amount, while the others pass the product kind,
                                            // phone and email. The second getString argument is
                                            // the fallback when a key is missing.
                                            switch (button) {
                                                case "USSD":
                                                    ussdPurchase.pinUssd(G.userPrefs.getString("phone",""), operator, item.unitAmount);

                                                    break;

                                                case "Mobile":
                                                    webPurchase.buyProduct(item.productKind, G.userPrefs.getString("phone",""),
                                                            G.userPrefs.getString("phone",""), G.userPrefs.getString("email",""));

                                                    break;
                                                case "Internet":
                                                    zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone",""),
                                                            item.productKind, G.userPrefs.getString("email",""), "");
                                                    break;
                                                case "Zarinpal":
                                                    zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone",""),
                                                            item.productKind, G.userPrefs.getString("email",""), "Zarinpal");
                                            }
                                        }
                                    }
                            );
                        }


                    } catch (JSONException e) {
                        // The error is logged, and execution continues to show the dialog.
                        e.printStackTrace();
                        Log.i("LOG", "payment JSONException: " + e);
                    }

                    // Start the dialog

                    dialog.show();
                }

            });
        }
    }
}

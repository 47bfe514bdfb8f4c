/*
 * Binds past top-up purchases to list rows showing the operator icon, phone, formatted amount and
 * date. The rows' multi-select state lives in collections on G. getView reuses each row's
 * ViewHolder and calls bind, which updates those collections according to item.mode. bind then
 * attaches a checkbox listener that adds the row to the selection or removes it. Tapping a row
 * opens a details dialog whose buy-again toggle reveals one button per entry of G.paymentGateways;
 * each button dismisses the dialog and repeats the purchase through the USSD, web or gateway
 * payment helper.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Vibrator;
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

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BaseActivity;
import com.brineno.app.charge.model.TopUpItem;
import com.brineno.app.charge.network.PaymentHelper.UssdPurchase;
import com.brineno.app.charge.network.PaymentHelper.WebPurchase;
import com.brineno.app.charge.network.PaymentHelper.ZarinpalPurchase;

import ir.aftabcharge.app.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class TopUpAdapter2 extends ArrayAdapter<TopUpItem> {

    /**
     * The layout passed here is the one getView inflates itself, so the base adapter's own view
     * creation is not used.
     */
    public TopUpAdapter2(ArrayList<TopUpItem> data) {
        super(G.appContext, R.layout.adapter_top_up, data);
    }

    /**
     * Holds one row's views, the dialog toggle flag and a number formatter. One instance is stored
     * in each inflated row's tag and is bound again every time the row is reused.
     */
    private static class ViewHolder {

        ImageView operatorImage;
        TextView phoneText;
        TextView amountText;
        TextView dateText;
        LinearLayout buttonLayout;
        LinearLayout statusLayout;
        /**
         * Shared by every dialog opened from this row; true means the next buy-again press reveals
         * the bank buttons.
         */
        boolean expanded = true;
        /**
         * Uses the default locale's digit grouping, e.g. 150000 becomes "150,000" in an English
         * locale.
         */
        NumberFormat amountFormat = NumberFormat.getNumberInstance();
        CheckBox deleteCheckBox;

        public ViewHolder(View view) {
            operatorImage = (ImageView) view.findViewById(R.id.ImageOperator);
            phoneText = (TextView) view.findViewById(R.id.TextPhone);
            amountText = (TextView) view.findViewById(R.id.TextAmount);
            dateText = (TextView) view.findViewById(R.id.TextDate);
            statusLayout = (LinearLayout) view.findViewById(R.id.LayoutStatus);
            buttonLayout = (LinearLayout) view.findViewById(R.id.ButtonRoot);
            deleteCheckBox = (CheckBox) view.findViewById(R.id.chkDelete);
        }

        /**
         * item is adapter.getItem(position), so both refer to the row being bound.
         */
        public void bind(final ArrayAdapter<TopUpItem> adapter, final TopUpItem item, final int position) {
            // After these four steps, seenIds has gained this item's id and completedIds holds the
            // same contents as seenIds. Both therefore collect the ids of every row bound since
            // they were last cleared.
            G.completedIds.add(item.id);
            G.seenIds.addAll(G.completedIds);
            G.completedIds.clear();
            G.completedIds.addAll(G.seenIds);

            // The previous binding's listener is taken off first, so setChecked below reaches no
            // listener of another item.
            deleteCheckBox.setOnCheckedChangeListener(null);
            switch (item.mode) {

                // Selected: show a checked box instead of the operator icon
                case "2":
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(true);

                    // Add the current item to the selection, rebuilt through the backing collection
                    G.topUpList.add(adapter.getItem(position));
                    // After this swap, topUpList holds this item plus whatever selectedTopUps
                    // held; selectedTopUps is not cleared here.
                    G.selectedTopUps.addAll(G.topUpList);
                    G.topUpList.clear();
                    G.topUpList.addAll(G.selectedTopUps);

                    // Pending ids mirror the collected ids
                    G.pendingIds.clear();
                    G.pendingIds.addAll(G.completedIds);
                    break;

                // Selection mode: show an unchecked box instead of the operator icon
                case "1":
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(false);
                    break;

                // Selection mode reset: show an unchecked box and clear all selections
                case "3":
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(false);
                    // removeAll called with the list itself empties it.
                    G.topUpList.removeAll(G.topUpList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;

                // Normal mode: show the operator icon and clear all selections
                case "0":
                    // Same reset as mode "3", except that the box is hidden and the icon shown.
                    deleteCheckBox.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheckBox.setChecked(false);
                    G.topUpList.removeAll(G.topUpList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;

                // Any other mode shows the icon but leaves the shared selections untouched.
                default:
                    deleteCheckBox.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheckBox.setChecked(false);
                    break;
            }

            deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // G.isReady keeps only the most recent checkbox change, from whichever row
                    // made it.
                    G.isReady = isChecked;

                    // if checked is clicked add item to the list
                    if (G.isReady) {
                        Log.i("LOG", "items 1: " + G.pendingIds);
                        G.topUpList.add(adapter.getItem(position));
                        G.pendingIds.add(item.id);
                        // Once every row is selected (e.g. 5 of 5), the static mark-all text in
                        // BaseActivity is swapped for unmark-all.
                        if (G.topUpList.size() == adapter.getCount()) {
                            BaseActivity.markAllText.setVisibility(View.GONE);
                            BaseActivity.unmarkAllText.setVisibility(View.VISIBLE);
                        }
                        // Any check clears G.isSyncing, so only an uncheck made while it is still
                        // set resets every selection.
                        G.isSyncing = false;
                    } else {
                        // while syncing, an unchecked box resets all selections
                        if (G.isSyncing) {
                            G.topUpList.removeAll(G.topUpList);
                            G.pendingIds.removeAll(G.pendingIds);
                            G.seenIds.clear();
                            G.completedIds.clear();
                            G.isSyncing = false;
                        }
                    }

                    // This branch also runs after the syncing reset above, when the lists are
                    // already empty.
                    if (!G.isReady) {
                        // Drop this item from the selection and reset the collected ids
                        G.topUpList.remove(adapter.getItem(position));
                        // Looking up the index and removing by position drops only the first
                        // matching id, and does nothing when the id is absent.
                        int pendingIndex = G.pendingIds.indexOf(item.id);
                        if (pendingIndex >= 0) {
                            G.pendingIds.remove(pendingIndex);
                        }
                        G.seenIds.clear();
                        G.completedIds.clear();
                        // When the selection is empty again, the mark-all text is shown instead of
                        // unmark-all.
                        if (G.topUpList.isEmpty()) {
                            BaseActivity.markAllText.setVisibility(View.VISIBLE);
                            BaseActivity.unmarkAllText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The icon drawable is named "operator_" plus the lower-cased operator with any "!"
            // removed, so "Foo!" gives operator_foo. WiMax is pointed at another operator's icon.
            String operatorName = item.operator.toLowerCase().replace("!", "");

            if (item.operator.equals("WiMax")) {
                operatorName = "mtn";
            }

            // getIdentifier looks the drawable up by name at runtime and returns 0 when it finds
            // none.
            int operatorId = G.resources.getIdentifier("operator_" + operatorName, "drawable", G.currentActivity.getPackageName());
            operatorImage.setImageResource(operatorId);

            phoneText.setText(item.cellPhone);
            dateText.setText(item.date);

            // item.amount must be a plain integer string such as "20000"; otherwise parseInt
            // throws NumberFormatException.
            final int amount = Integer.parseInt(item.amount);
            amountText.setText(amountFormat.format(amount));

            statusLayout.setBackgroundResource(R.color.green);

            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The mask keeps only the screen-size bucket from screenLayout.
                    int screensize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_topup);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());

                    // Screens above normal size (large, xlarge) get a fixed width of 540 pixels;
                    // normal and small screens fill the width.
                    if (screensize > Configuration.SCREENLAYOUT_SIZE_NORMAL)
                        lp.width = 540;
                    else
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                    dialog.getWindow().setAttributes(lp);

                    LinearLayout dialogStatusLayout = (LinearLayout) dialog.findViewById(R.id.layoutStatus);
                    final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);

                    TextView statusText = (TextView) dialog.findViewById(R.id.TextStatus);
                    TextView operatorTitleText = (TextView) dialog.findViewById(R.id.TextOperator);
                    TextView phoneText = (TextView) dialog.findViewById(R.id.TextPhone);
                    TextView amountText = (TextView) dialog.findViewById(R.id.TextAmount);
                    TextView dateText = (TextView) dialog.findViewById(R.id.TextDate);
                    TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
                    TextView txtRefId = (TextView) dialog.findViewById(R.id.TextrefId);
                    final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);

                    txtType.setText(item.isOffline ? G.appContext.getString(R.string.offline) :
                            G.appContext.getString(R.string.online));

                    // Only status "100" counts as success; any other value gets the red header.
                    if (item.status.equals("100")) {
                        dialogStatusLayout.setBackgroundResource(R.drawable.dialog_header_green);
                        statusText.setText(G.resources.getString(R.string.success));

                    } else {
                        dialogStatusLayout.setBackgroundResource(R.drawable.dialog_header_red);
                        statusText.setText(G.resources.getString(R.string.unsuccess));
                    }

                    // The title is a string resource named after the lower-cased operator. A "!"
                    // becomes "_amazing", e.g. "Foo!" gives foo_amazing.
                    int id = G.resources.getIdentifier(item.operator.toLowerCase(), "string",
                            G.currentActivity.getPackageName());

                    if (item.operator.contains("!")) {
                        id = G.resources.getIdentifier(item.operator.toLowerCase().replace("!", "_amazing"), "string",
                                G.appContext.getPackageName());
                    }

                    operatorTitleText.setText(G.resources.getString(id));
                    phoneText.setText(item.cellPhone);
                    amountText.setText(amountFormat.format(amount));
                    dateText.setText(item.date);
                    txtRefId.setText(item.tranId + "");

                    // The dialog was just built and is not shown yet, so expanded is reset to true
                    // and the first press reveals the bank list.
                    if (!dialog.isShowing()) {
                        expanded = true;
                    }

                    final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);

                    buyAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            vibrator.vibrate(30);

                            if (expanded) {
                                banksLayout.setVisibility(View.VISIBLE);
                                buyAgainButton.setText(G.resources.getString(R.string.closing));
                                expanded = false;

                            } else {
                                banksLayout.setVisibility(View.GONE);
                                buyAgainButton.setText(G.resources.getString(R.string.buy_again));
                                expanded = true;
                            }
                        }
                    });

                    try {
                        // G.paymentGateways is parsed again for each dialog, and each entry
                        // selects one bank view by id name.
                        JSONArray paymentGatewayArray = new JSONArray(G.paymentGateways);
                        int gatewaySize = paymentGatewayArray.length();

                        for (int j = 0; j < gatewaySize; j++) {
                            // "USSD" maps to BankUSSD and "Mobile" to BankMobile; for example
                            // ["USSD","X"] shows BankUSSD and BankInternet.
                            String gatewayName = "Bank" + paymentGatewayArray.get(j);

                            // every gateway other than USSD and Mobile opens the internet gateway view
                            if (!paymentGatewayArray.get(j).equals("USSD") && !paymentGatewayArray.get(j).equals("Mobile"))
                                gatewayName = "BankInternet";

                            final int bankViewId = G.resources.getIdentifier(gatewayName, "id", G.appContext.getPackageName());

                            // If an entry has no matching view id (0), it is skipped and that
                            // button stays as the layout defines it.
                            if (bankViewId != 0) {
                                LinearLayout bankButton = (LinearLayout) dialog.findViewById(bankViewId);
                                bankButton.setVisibility(View.VISIBLE);

                                bankButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {

                                        vibrator.vibrate(30);
                                        dialog.dismiss();
                                        // Removing "Bank" from the clicked view's resource name
                                        // gives the route back, e.g. BankInternet gives Internet.
                                        String actv = view.getResources().getResourceEntryName(bankViewId).replace("Bank", "");

                                        UssdPurchase ussdPurchase = new UssdPurchase();
                                        ZarinpalPurchase zarinpalPurchase = new ZarinpalPurchase();
                                        WebPurchase webPurchase = new WebPurchase();

                                        switch (actv) {
                                            case "USSD":
                                                ussdPurchase.topUpUssd(item.cellPhone, item.operator, item.amount);
                                                break;

                                            case "Mobile":
                                                // The stored phone and email are read from user
                                                // prefs, with an empty string when either is unset.
                                                webPurchase.topUp(item.operator, item.amount, item.cellPhone, G.userPrefs.getString("phone", ""), G.userPrefs.getString("email", ""));
                                                break;

                                            case "Internet":
                                                // The gateway helper gets the stored email and an
                                                // empty final argument.
                                                zarinpalPurchase.topUpWithGateway(item.cellPhone, item.operator, item.amount, G.userPrefs.getString("email", ""), "");
                                                break;

                                            case "Zarinpal":
                                                zarinpalPurchase.topUpWithGateway(item.cellPhone, item.operator, item.amount, G.userPrefs.getString("email", ""), "Zarinpal");
                                                break;
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException exception) {
                        // If the gateway list is malformed, the dialog is still shown, without the
                        // bank buttons this loop would bind.
                        exception.printStackTrace();
                        Log.i("LOG", "payment JSONException: " + exception);
                    }
                    dialog.show();
                }
            });
        }
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final TopUpItem item = getItem(position);
        ViewHolder viewHolder;

        // A row is inflated only when there is none to recycle; storing its holder in the tag lets
        // later reuses skip findViewById.
        if (view == null) {
            view = G.layoutInflater.inflate(R.layout.adapter_top_up, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // bind runs on every call, so a recycled row gets fresh listeners and the shared G
        // collections are updated for the new position.
        viewHolder.bind(this, item, position);
        return view;
    }
}

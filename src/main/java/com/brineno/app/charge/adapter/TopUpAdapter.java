/*
 * Shows each bought internet package as a list row and, on a tap, a detail dialog that offers to
 * buy it again through the configured gateways. Before drawing, bind rewrites the item's database
 * row when its payment codes or amount are missing. It then updates the selection collections in G
 * (topUpList, selectedTopUps, pendingIds, seenIds, completedIds) according to the item's mode. It
 * also attaches a checkbox listener that keeps those collections and BaseActivity's mark-all and
 * unmark-all labels in step. Buy-again purchases use the two codes stored in packageId, separated
 * by a semicolon.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.brineno.app.charge.model.TopUpItem;
import com.brineno.app.charge.network.PaymentHelper.UssdPurchase;
import com.brineno.app.charge.network.PaymentHelper.WebPurchase;
import com.brineno.app.charge.network.PaymentHelper.ZarinpalPurchase;

import ir.aftabcharge.app.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List adapter that binds bought internet packages, as TopUpItem rows, into
 * R.layout.adapter_top_up. Like the pin list, each bind also updates selection state shared
 * through G.
 */
public class TopUpAdapter extends ArrayAdapter<TopUpItem> {

    /**
     * ArrayAdapter serves getItem and getCount from this list. Rows are inflated in getView.
     */
    public TopUpAdapter(ArrayList<TopUpItem> packageItems) {
        super(G.appContext, R.layout.adapter_top_up, packageItems);
    }

    /**
     * Uses view-holder recycling. A row is inflated only when none is offered for reuse, and its
     * holder is cached in the view's tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopUpItem internetPackageItem = getItem(position);
        TopUpViewHolder topUpViewHolder; // view lookup cache stored in tag


        if (convertView == null) {
            LayoutInflater inflater = G.layoutInflater;
            // Because parent is passed with attachToRoot false, the row gets the ListView's layout
            // params without being added to it.
            convertView = inflater.inflate(R.layout.adapter_top_up, parent, false);
            topUpViewHolder = new TopUpViewHolder(convertView);
            convertView.setTag(topUpViewHolder);
        } else {
            // If an existing view is given, reuse the holder stored in it
            topUpViewHolder = (TopUpViewHolder) convertView.getTag();
        }

        // Every call rebinds the row. Listeners, visuals and the G collections are therefore set
        // each time a row comes into view.
        topUpViewHolder.bind(this, internetPackageItem, position);

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Holds one row's child views. The holder is rebound to different items as its row view is
     * recycled, so expanded carries over from one item to the next.
     */
    private static class TopUpViewHolder {

        ImageView operatorImage, tomanImage;
        TextView amountText, phoneText, dateText;
        /**
         * True means the dialog's bank list is hidden and the next buy-again tap opens it.
         */
        boolean expanded = true;
        LinearLayout statusLayout, buttonRoot;
        CheckBox deleteCheck;
        /**
         * Uses the default locale's grouping; for example, 25000 is shown as 25,000 in an English
         * locale.
         */
        NumberFormat amountFormat = NumberFormat.getNumberInstance();

        public TopUpViewHolder(View view) {
            operatorImage = (ImageView) view.findViewById(R.id.ImageOperator);
            tomanImage = (ImageView) view.findViewById(R.id.imgTooman);
            phoneText = (TextView) view.findViewById(R.id.TextPhone);
            amountText = (TextView) view.findViewById(R.id.TextAmount);
            dateText = (TextView) view.findViewById(R.id.TextDate);
            statusLayout = (LinearLayout) view.findViewById(R.id.LayoutStatus);
            buttonRoot = (LinearLayout) view.findViewById(R.id.ButtonRoot);
            deleteCheck = (CheckBox) view.findViewById(R.id.chkDelete);
        }

        /**
         * Rebinds one row in this order: database repair, selection bookkeeping by mode, checkbox
         * listener, row visuals, then the row click that builds the dialog. item.packageId,
         * item.amount, item.packageName and item.status are all dereferenced here, so none may be
         * null.
         */
        public void bind(final ArrayAdapter<TopUpItem> adapter, final TopUpItem item, final int position) {

            // items without payment codes or amount get them refreshed from the package info
            if (!item.packageId.contains(";") || item.amount.isEmpty()) {
                try {
                    // The new values come from G helpers keyed by packageName. Only the database
                    // row changes; this item keeps the packageId and amount it arrived with, both
                    // for the rest of this bind and in the dialog.
                    G.database.execSQL("UPDATE internet_package SET package_id=?, amount=? WHERE id=?",
                            new Object[]{String.valueOf(G.getPackageIdAndCode(item.packageName)), String.valueOf(G.getMtnPackagePrice(item.packageName)), item.id});
                } catch (Exception e) {
                    // A failed update is only logged, and the bind carries on with the item as it
                    // is.
                    e.printStackTrace();
                    Log.i("LOG", "exception in update internet package database", e);
                }
            }
            // After these four lines, seenIds has absorbed completedIds plus this item's id, and
            // completedIds has been refilled with all of seenIds. Example with sets: seenIds {4}
            // and completedIds {} then binding id 7 leaves both holding {4,7}.
            G.completedIds.add(item.id);
            G.seenIds.addAll(G.completedIds);
            G.completedIds.clear();
            G.completedIds.addAll(G.seenIds);
            // The previous binding's listener is taken off first, so setChecked below reaches no
            // listener of another item.
            deleteCheck.setOnCheckedChangeListener(null);
            // The mode decides between the checkbox and the operator image. Some modes also add to
            // or clear the shared collections.
            switch (item.mode) {
                // Mode "0" and unknown modes show the operator image. Mode "0" also empties
                // topUpList, pendingIds, seenIds and completedIds, which undoes the id lines just
                // above.
                case "0":
                    deleteCheck.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheck.setChecked(false);
                    G.topUpList.removeAll(G.topUpList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;
                // Mode "1" shows an unchecked checkbox and leaves every G collection as it is.
                case "1":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(false);
                    break;
                // Checked state: this item joins topUpList, which is rebuilt from
                // selectedTopUps. pendingIds is replaced with the contents of completedIds.
                case "2":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(true);
                    G.topUpList.add(adapter.getItem(position));
                    G.selectedTopUps.addAll(G.topUpList);
                    G.topUpList.clear();
                    G.topUpList.addAll(G.selectedTopUps);
                    G.pendingIds.clear();
                    G.pendingIds.addAll(G.completedIds);
                    break;
                // Mode "3" looks the same as mode "1" on screen, but it also clears the four
                // selection collections.
                case "3":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(false);
                    G.topUpList.removeAll(G.topUpList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;
                default:
                    deleteCheck.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheck.setChecked(false);
                    break;
            }
            // The listener is attached after the switch, so the setChecked calls above never reach
            // it.
            deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // G.isReady is one global flag, also written by PinAdapter2 rows.
                    G.isReady = isChecked;
                    if (G.isReady) {
                        G.topUpList.add(adapter.getItem(position));
                        G.pendingIds.add(item.id);
                        // When every row is selected, the mark-all label is swapped for
                        // unmark-all. Example: with 3 rows, the third check makes topUpList.size()
                        // 3 equal getCount() 3.
                        if (G.topUpList.size() == adapter.getCount()) {
                            BaseActivity.markAllText.setVisibility(View.GONE);
                            BaseActivity.unmarkAllText.setVisibility(View.VISIBLE);
                        }
                        // A user check ends any isSyncing phase, so a later uncheck removes only
                        // its own item.
                        G.isSyncing = false;
                    } else {
                        // While isSyncing is set, an uncheck wipes the whole selection, and then
                        // the flag is dropped.
                        if (G.isSyncing) {
                            G.topUpList.removeAll(G.topUpList);
                            G.pendingIds.removeAll(G.pendingIds);
                            G.seenIds.clear();
                            G.completedIds.clear();
                            G.isSyncing = false;
                        }
                    }
                    // Runs on every uncheck, after the branch above. Removing an item that is
                    // already gone leaves the collection unchanged.
                    if (!G.isReady) {
                        G.topUpList.remove(adapter.getItem(position));
                        // Boxing the id makes this remove the value itself. On a List, a bare int
                        // would pick the remove-by-index overload.
                        G.pendingIds.remove(Integer.valueOf(item.id));
                        G.seenIds.clear();
                        G.completedIds.clear();
                        // Once the last selected row is unchecked, mark-all shows again and
                        // unmark-all is hidden.
                        if (G.topUpList.isEmpty()) {
                            BaseActivity.markAllText.setVisibility(View.VISIBLE);
                            BaseActivity.unmarkAllText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The regex character class splits on every hyphen. For example, "A-B-C" gives
            // {"A","B","C"}, so amounts[0] is "A". A name with no hyphen gives the whole name as
            // amounts[0].
            final String[] amounts = item.packageName.split("[-]");
            phoneText.setText(item.cellPhone);
            dateText.setText(item.date);
            // The amount column shows text taken from packageName, not item.amount, and tomanImage
            // is hidden.
            tomanImage.setVisibility(View.GONE);
            amountText.setText(amounts[0]);
            operatorImage.setImageResource(R.drawable.ic_internet_package_center);
            // Package names that contain this literal get a fixed colour behind the icon.
            // Otherwise setBackgroundResource(0) clears the colour, which a recycled row would
            // otherwise keep from the item it showed last.
            if (item.packageName.contains("ایرانسل")) {
                operatorImage.setBackgroundColor(Color.parseColor("#ffcc00"));
            } else {
                operatorImage.setBackgroundResource(0);
            }
            final int status_color;
            // Only a status of exactly "100" colours the strip green. Any other value colours it
            // red.
            if (item.status.equals("100"))
                status_color = R.color.green;
            else
                status_color = R.color.red;

            statusLayout.setBackgroundResource(status_color);
            buttonRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Masking keeps only the screen-size bits. Sizes above normal get a dialog
                    // fixed at 540 pixels wide, and the rest fill the screen width.
                    int screenLayout = G.appContext.getResources().getConfiguration().screenLayout;
                    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_topup);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    // The window's current attributes are copied first, so setting them back
                    // changes only the width.
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    if (screenLayout > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        lp.width = 540;
                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    }
                    dialog.getWindow().setAttributes(lp);
                    final LinearLayout status = (LinearLayout) dialog.findViewById(R.id.layoutStatus);
                    final LinearLayout amountLayout = (LinearLayout) dialog.findViewById(R.id.layoutAmount);
                    final LinearLayout divider = (LinearLayout) dialog.findViewById(R.id.layoutDivider);
                    final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);
                    TextView statusText = (TextView) dialog.findViewById(R.id.TextStatus);
                    TextView operatorText = (TextView) dialog.findViewById(R.id.TextOperator);
                    TextView operatorViewText = (TextView) dialog.findViewById(R.id.txtOperator);
                    TextView phoneTextView = (TextView) dialog.findViewById(R.id.TextPhone);
                    TextView amountTextView = (TextView) dialog.findViewById(R.id.TextAmount);
                    TextView dateTextView = (TextView) dialog.findViewById(R.id.TextDate);
                    TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
                    TextView refId = (TextView) dialog.findViewById(R.id.TextrefId);
                    txtType.setText(item.isOffline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));
                    final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);
                    int status_color;
                    int status_text;
                    // The header is green with the success text only for a status of "100".
                    if (item.status.equals("100")) {
                        status_color = R.drawable.dialog_header_green;
                        status_text = R.string.success;
                    } else {
                        status_color = R.drawable.dialog_header_red;
                        status_text = R.string.unsuccess;
                    }
                    status.setBackgroundResource(status_color);
                    statusText.setText(G.resources.getString(status_text));
                    operatorViewText.setText(G.resources.getString(R.string.kind));
                    operatorText.setText(item.packageName);
                    phoneTextView.setText(item.cellPhone);


                    // Offline items hide the amount row and its divider. Online items parse
                    // item.amount, and a non-numeric amount throws NumberFormatException as the
                    // dialog is built.
                    if (item.isOffline) {
                        amountLayout.setVisibility(View.GONE);
                        divider.setVisibility(View.GONE);
                    } else {
                        final int amount = Integer.parseInt(item.amount);
                        amountTextView.setText(amountFormat.format(amount));
                    }
                    dateTextView.setText(item.date);
                    // If tranId is numeric, appending "" stops setText from treating it as a
                    // string resource id.
                    refId.setText(item.tranId + "");
                    // The dialog has not been shown yet, so expanded is reset to true for every
                    // new dialog.
                    if (!dialog.isShowing())
                        expanded = true;

                    final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    buyAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Gives a 30 ms vibration. Each tap then flips banksLayout and the
                            // button text between open and closed.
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
                        // G.paymentGateways is parsed as a JSON array of gateway names. If parsing
                        // fails, control goes to the catch below and the dialog still opens
                        // without bank layouts made visible by this loop.
                        JSONArray paymentGatewaysArray = new JSONArray(G.paymentGateways);
                        for (int i = 0; i < paymentGatewaysArray.length(); i++) {
                            // every gateway other than USSD and Mobile is shown through the internet bank layout
                            String finalBank = "Bank" + paymentGatewaysArray.get(i);
                            if (!paymentGatewaysArray.get(i).equals("USSD") && !paymentGatewaysArray.get(i).equals("Mobile")) {
                                finalBank = "BankInternet";
                            }
                            // getIdentifier returns 0 when no id has this name, and such entries
                            // are skipped.
                            final int bankId = G.resources.getIdentifier(finalBank, "id", G.appContext.getPackageName());
                            if (bankId != 0) {
                                final LinearLayout bankLayout = (LinearLayout) dialog.findViewById(bankId);
                                bankLayout.setVisibility(View.VISIBLE);
                                bankLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        vibrator.vibrate(30);
                                        // The dialog is dismissed before any purchase or toast.
                                        dialog.dismiss();
                                        // packageId holds two codes. Example: "a;b" gives codes[0]
                                        // "a" for the web and gateway purchases and codes[1] "b"
                                        // for USSD. Without a semicolon the array has one element,
                                        // and it is used only behind the check below.
                                        String[] codes = item.packageId.split(";");
                                        // The gateway name comes from the clicked layout's
                                        // resource name; for example, BankUSSD becomes USSD.
                                        String bank = view.getResources().getResourceEntryName(bankId).replace("Bank", "");
                                        UssdPurchase ussdPurchase = new UssdPurchase();
                                        ZarinpalPurchase zarinpalPurchase = new ZarinpalPurchase();
                                        WebPurchase webPurchase = new WebPurchase();
                                        // A packageId without a semicolon leads to the unavailable
                                        // toast instead of a purchase.
                                        if (item.packageId.contains(";")) {
                                            switch (bank) {
                                                case "USSD":
                                                    // The USSD purchase needs the second code, the
                                                    // package's phone and its stored amount.
                                                    ussdPurchase.internetPackageUssd(codes[1], item.cellPhone, item.amount);
                                                    break;
                                                case "Mobile":
                                                    webPurchase.buyInternetPackage(codes[0], item.cellPhone, G.userPrefs.getString("email", ""), G.userPrefs.getString("phone", ""));
                                                    break;
                                                case "Zarinpal":
                                                    zarinpalPurchase.buyInternetPackageWithGateway(codes[0], item.cellPhone, G.userPrefs.getString("email", ""), "Zarinpal");
                                                    break;
                                                case "Internet":
                                                    zarinpalPurchase.buyInternetPackageWithGateway(codes[0], item.cellPhone, G.userPrefs.getString("email", ""), "");
                                                    break;
                                            }
                                        } else {
                                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.unavailable_now), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        // The failure is only logged; the user sees nothing.
                        e.printStackTrace();
                        Log.i("LOG", "payment JSONException: " + e);
                    }

                    // The dialog is shown last, after all views and listeners have been set.
                    dialog.show();
                }
            });

        }

    }
}

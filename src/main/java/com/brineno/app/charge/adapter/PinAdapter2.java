/*
 * Shows each bought gift card as a list row and, on a tap, a detail dialog that offers to buy the
 * same product again. getView inflates or reuses a row and hands it to a PinViewHolder. Its bind
 * draws the row and also rewrites the shared selection collections in G (pinList, selectedPins,
 * pendingIds, seenIds, completedIds) according to the item's mode. The row checkbox listener keeps
 * those collections and BaseActivity's mark-all and unmark-all labels in step as the user checks
 * rows. The dialog reads the gateway names in G.paymentGateways and connects each matching bank
 * layout to a purchase helper.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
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

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BaseActivity;
import com.brineno.app.charge.model.PinItem;
import com.brineno.app.charge.network.DialogManager;
import com.brineno.app.charge.network.PaymentHelper.WebPurchase;
import com.brineno.app.charge.network.PaymentHelper.ZarinpalPurchase;

import ir.aftabcharge.app.R;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List adapter that binds bought gift cards, as PinItem rows, into R.layout.adapter_pin. Each bind
 * also updates the selection lists held in G, so these lists change whenever a row is drawn, not
 * only when the user taps.
 */
public class PinAdapter2 extends ArrayAdapter<PinItem> {

    /**
     * ArrayAdapter serves getItem and getCount from this list. The layout id is passed here as
     * well, but the rows themselves are inflated in getView.
     */
    public PinAdapter2(ArrayList<PinItem> giftCards) {
        super(G.appContext, R.layout.adapter_pin, giftCards);
    }

    /**
     * Uses view-holder recycling. A row is inflated only when the ListView offers none to reuse,
     * and the holder is cached in the view's tag so later binds skip the findViewById lookups.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PinItem pinItem = getItem(position);
        PinViewHolder pinViewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            LayoutInflater inflater = G.layoutInflater;
            // Because parent is passed with attachToRoot false, the row gets its layout params
            // from the ListView but is not added to it. The ListView adds the row itself.
            convertView = inflater.inflate(R.layout.adapter_pin, parent, false);
            pinViewHolder = new PinViewHolder(convertView);
            convertView.setTag(pinViewHolder);
        } else {
            // If an existing view is given, reuse the holder stored in it
            pinViewHolder = (PinViewHolder) convertView.getTag();
        }

        // Every call rebinds the row. Visuals, listeners and the G collections are therefore set
        // afresh each time a row comes into view, whether the view is new or recycled.
        pinViewHolder.bind(this, pinItem, position);

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Holds one row's child views. A holder lives as long as its row view and is rebound to
     * different items as that view is recycled, so its fields, including expanded, carry over from
     * one item to the next.
     */
    private static class PinViewHolder {

        ImageView operatorImage;
        TextView pinViewText, pinText, amountText, dateText;
        LinearLayout rootLayout, operatorLayout;
        CheckBox deleteCheck;
        /**
         * Tracks the buy-again toggle in the detail dialog. True means the bank list is hidden and
         * the next tap opens it.
         */
        boolean expanded = true;
        /**
         * Uses the default locale's grouping; for example, 50000 is shown as 50,000 in an English
         * locale.
         */
        NumberFormat amountFormat = NumberFormat.getNumberInstance();

        public PinViewHolder(View view) {
            operatorImage = (ImageView) view.findViewById(R.id.ImageOperator);
            pinText = (TextView) view.findViewById(R.id.TextPin);
            pinViewText = (TextView) view.findViewById(R.id.TextPinView);
            amountText = (TextView) view.findViewById(R.id.TextAmount);
            dateText = (TextView) view.findViewById(R.id.TextDate);
            rootLayout = (LinearLayout) view.findViewById(R.id.ButtonRoot);
            operatorLayout = (LinearLayout) view.findViewById(R.id.layoutOperator);
            deleteCheck = (CheckBox) view.findViewById(R.id.chkDelete);
        }

        /**
         * Sets row visuals from selectionState and attaches the checkbox and row click listeners.
         * item.unitAmount must parse as an int, or the bind throws NumberFormatException.
         */
        public void bind(final ArrayAdapter<PinItem> adapter, final PinItem item, final int position) {
            // After these four lines, seenIds has absorbed completedIds plus this item's id, and
            // completedIds has been refilled with all of seenIds. Example with sets: seenIds {1,2}
            // and completedIds {2}, then binding id 3, leaves both holding {1,2,3}.
            G.completedIds.add(item.id);
            G.seenIds.addAll(G.completedIds);
            G.completedIds.clear();
            G.completedIds.addAll(G.seenIds);
            // The previous binding's listener is taken off first, so setChecked below reaches no
            // listener of another item.
            deleteCheck.setOnCheckedChangeListener(null);
            // selection state decides whether the delete checkbox or the operator image is shown
            switch (item.mode) {
                // Mode "0" and unknown modes show the operator image and hide the checkbox. Mode
                // "0" also empties pinList, pendingIds, seenIds and completedIds, which undoes
                // what the lines just above added.
                case "0":
                    deleteCheck.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheck.setChecked(false);
                    G.pinList.removeAll(G.pinList);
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
                // Checked state: this item is added to pinList, and pendingIds is replaced with
                // the current contents of completedIds.
                case "2":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(true);
                    // selectedPins takes in pinList, and pinList is then rebuilt from
                    // selectedPins. pinList therefore ends up holding everything in selectedPins,
                    // not only this item.
                    G.pinList.add(adapter.getItem(position));
                    G.selectedPins.addAll(G.pinList);
                    G.pinList.clear();
                    G.pinList.addAll(G.selectedPins);
                    G.pendingIds.clear();
                    G.pendingIds.addAll(G.completedIds);
                    break;
                // Mode "3" looks the same as mode "1" on screen, but it also clears the four
                // selection collections, as mode "0" does.
                case "3":
                    deleteCheck.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheck.setChecked(false);
                    G.pinList.removeAll(G.pinList);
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

            // The listener is attached only after the switch, so the setChecked calls above never
            // reach it. Only user taps or later setChecked calls do.
            deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // G.isReady is a single global flag, also written by TopUpAdapter rows, so the
                    // last row toggled in either list decides its value.
                    G.isReady = isChecked;
                    if (G.isReady) {
                        Log.i("LOG", "items 1: " + G.pendingIds);

                        G.pinList.add(adapter.getItem(position));
                        G.pendingIds.add(item.id);
                        // When every row is selected, the mark-all label is swapped for
                        // unmark-all. Example: with 4 rows, the fourth check makes pinList.size()
                        // 4 equal getCount() 4.
                        if (G.pinList.size() == adapter.getCount()) {
                            BaseActivity.markAllText.setVisibility(View.GONE);
                            BaseActivity.unmarkAllText.setVisibility(View.VISIBLE);
                        }
                        // A user check ends any isSyncing phase, so a later uncheck no longer
                        // triggers the full clear below.
                        G.isSyncing = false;
                    } else {
                        // While isSyncing is set, an uncheck wipes the whole selection instead of
                        // removing one item, and then drops the flag.
                        if (G.isSyncing) {
                            G.pinList.removeAll(G.pinList);
                            G.pendingIds.removeAll(G.pendingIds);
                            G.seenIds.clear();
                            G.completedIds.clear();
                            G.isSyncing = false;
                        }
                    }
                    // Runs on every uncheck, after the branch above. Removing an item the
                    // collection no longer holds leaves it unchanged, so this is harmless after a
                    // full clear.
                    if (!G.isReady) {
                        G.pinList.remove(adapter.getItem(position));
                        // Boxing the id makes this remove the value itself. On a List, a bare int
                        // would pick the remove-by-index overload.
                        G.pendingIds.remove(Integer.valueOf(item.id));
                        G.seenIds.clear();
                        G.completedIds.clear();
                        // Once the last selected row is unchecked, mark-all shows again and
                        // unmark-all is hidden.
                        if (G.pinList.isEmpty()) {
                            BaseActivity.markAllText.setVisibility(View.VISIBLE);
                            BaseActivity.unmarkAllText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The drawable names are built from the lower-cased operator name. For example, an
            // operator name "Abc" looks up the drawables giftcard_abc and abc in the current
            // activity's package.
            String operatorName = DialogManager.getOperatorName(item.productKind, false);
            Log.i("LOG", "gift card: " + operatorName.toLowerCase());
            int giftcardImage = G.resources.getIdentifier("giftcard_" + operatorName.toLowerCase(), "drawable", G.currentActivity.getPackageName());
            int operatorImageId = G.resources.getIdentifier(operatorName.toLowerCase(), "drawable", G.currentActivity.getPackageName());
            // The gift-card background is applied only while the operator image is visible, which
            // means mode "0" or an unknown mode. Checkbox modes leave the layout's background as
            // it was.
            if (operatorImage.getVisibility()
                    == View.VISIBLE) {
                // View.setBackground exists only from API 16 on, so older devices use
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < 16) {
                    operatorLayout.setBackgroundDrawable(G.resources.getDrawable(giftcardImage));
                } else {
                    operatorLayout.setBackground(G.resources.getDrawable(giftcardImage));
                }
            }
            operatorImage.setImageDrawable(G.resources.getDrawable(operatorImageId));
            pinViewText.setText(G.resources.getString(R.string.kind));
            this.pinText.setText(item.productName);
            // Declared final so the row click listener below can format the same value in the
            // dialog.
            final int amount = Integer.parseInt(item.unitAmount);

            amountText.setText(amountFormat.format(amount));
            dateText.setText(item.date);
            // The detail dialog is built from scratch on every tap of the row, using the item
            // captured by this bind.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Masking keeps only the screen-size bits. Sizes above normal (large and
                    // xlarge) get a dialog fixed at 540 pixels wide, and the rest fill the screen
                    // width.
                    int screenLayout = G.appContext.getResources().getConfiguration().screenLayout;
                    screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
                    final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_pin);
                    // The window's current attributes are copied first, so setting them back
                    // changes only the width.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    if (screenLayout > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        lp.width = 540;
                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    }

                    dialog.getWindow().setAttributes(lp);
                    final LinearLayout status = (LinearLayout) dialog.findViewById(R.id.layoutStatus);
                    final LinearLayout operatorDivider = (LinearLayout) dialog.findViewById(R.id.layoutOperatorDivider);
                    final LinearLayout pinDivider = (LinearLayout) dialog.findViewById(R.id.layoutPinDivider);
                    final LinearLayout pinLayout = (LinearLayout) dialog.findViewById(R.id.layoutPin);
                    final LinearLayout serialLayout = (LinearLayout) dialog.findViewById(R.id.lnrSerial);
                    final LinearLayout banksLayout = (LinearLayout) dialog.findViewById(R.id.layoutBanks);
                    LinearLayout bankUssdLayout = (LinearLayout) dialog.findViewById(R.id.BankUSSD);
                    TextView statusText = (TextView) dialog.findViewById(R.id.TextStatus);
                    TextView operatorText = (TextView) dialog.findViewById(R.id.TextOperator);
                    TextView operatorViewText = (TextView) dialog.findViewById(R.id.TextOperatorView);
                    TextView amountTextView = (TextView) dialog.findViewById(R.id.TextAmount);
                    TextView dateTextView = (TextView) dialog.findViewById(R.id.TextDate);
                    TextView txtType = (TextView) dialog.findViewById(R.id.txtType);
                    TextView refId = (TextView) dialog.findViewById(R.id.TextRefId);
                    txtType.setText(item.isOffline ? G.appContext.getString(R.string.offline) : G.appContext.getString(R.string.online));
                    final Button buyAgainButton = (Button) dialog.findViewById(R.id.btnBuyAgain);
                    int status_color;
                    int status_text;
                    // Only a status of exactly "100" counts as success. Any other value gets the
                    // red header and the failure text.
                    if (item.status.equals("100")) {
                        status_color = R.drawable.dialog_header_green;
                        status_text = R.string.success;
                    } else {
                        status_color = R.drawable.dialog_header_red;
                        status_text = R.string.unsuccess;
                    }
                    status.setBackgroundResource(status_color);
                    statusText.setText(G.resources.getString(status_text));
                    operatorText.setText(item.productName);
                    operatorViewText.setText(G.resources.getString(R.string.kind));
                    // The pin, serial and divider views are always hidden here, so this dialog
                    // shows only kind, type, amount, date, transaction id and status.
                    operatorDivider.setVisibility(View.GONE);
                    pinLayout.setVisibility(View.GONE);
                    pinDivider.setVisibility(View.GONE);
                    serialLayout.setVisibility(View.GONE);
                    amountTextView.setText(amountFormat.format(amount));
                    dateTextView.setText(item.date);
                    refId.setText(item.tranId);

                    // The dialog has not been shown yet at this point, so expanded is reset to
                    // true for every new dialog. The first buy-again tap then opens the bank list.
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


                    // The USSD bank entry is hidden before the gateway loop runs. It becomes
                    // visible only if the loop shows it again.
                    bankUssdLayout.setVisibility(View.GONE);
                    try {
                        // G.paymentGateways is parsed as a JSON array of gateway names. If parsing
                        // fails, control goes to the catch below and the dialog still opens, but
                        // this loop makes no bank layout visible.
                        JSONArray paymentGatewaysArray = new JSONArray(G.paymentGateways);
                        for (int i = 0; i < paymentGatewaysArray.length(); i++) {
                            // every gateway other than USSD and Mobile is shown through the internet bank layout
                            String finalBank = "Bank" + paymentGatewaysArray.get(i);
                            if (!paymentGatewaysArray.get(i).equals("USSD") && !paymentGatewaysArray.get(i).equals("Mobile")) {
                                finalBank = "BankInternet";
                            }
                            // The layout is looked up by resource name at runtime. getIdentifier
                            // returns 0 for a name with no matching id, so such entries are
                            // skipped.
                            final int bankId = G.resources.getIdentifier(finalBank, "id", G.appContext.getPackageName());
                            if (bankId != 0) {
                                final LinearLayout bankLayout = (LinearLayout) dialog.findViewById(bankId);
                                bankLayout.setVisibility(View.VISIBLE);
                                bankLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        vibrator.vibrate(30);
                                        // The dialog is dismissed before the purchase helper is
                                        // called.
                                        dialog.dismiss();
                                        // The gateway name is recovered from the clicked layout's
                                        // resource name: BankInternet becomes Internet and
                                        // BankMobile becomes Mobile.
                                        String bank = view.getResources().getResourceEntryName(bankId).replace("Bank", "");
                                        ZarinpalPurchase zarinpalPurchase = new ZarinpalPurchase();
                                        WebPurchase webPurchase = new WebPurchase();
                                        // A name that matches no case starts no purchase, although
                                        // the dialog has already been dismissed.
                                        switch (bank) {
                                            case "Mobile":
                                                // The stored phone is passed twice. Missing
                                                // preferences default to empty strings.
                                                webPurchase.buyProduct(item.productKind, G.userPrefs.getString("phone", ""), G.userPrefs.getString("phone", ""), G.userPrefs.getString("email", ""));
                                                break;
                                            case "Zarinpal":
                                                zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone", ""), item.productKind, G.userPrefs.getString("email", ""), "Zarinpal");
                                                break;
                                            case "Internet":
                                                zarinpalPurchase.buyProductWithGateway(G.userPrefs.getString("phone", ""), item.productKind, G.userPrefs.getString("email", ""), "");
                                                break;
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

                    // The dialog is shown last, after every view and listener has been set.
                    dialog.show();
                }
            });


        }

    }
}

/*
 * Builds the rows of a bought-product list and opens a detail dialog with repurchase options when
 * a row is tapped. getView reuses the holder kept in each row's tag and calls bind. bind updates
 * the id collections on G, applies the item's mode to the checkbox and attaches a selection
 * listener that edits G.pinList and G.pendingIds and toggles BaseActivity's mark-all texts. It
 * then fills the icon, name, amount and date. The row click builds the dialog, reveals one layout
 * for each gateway named in the JSON text G.paymentGateways, and sends a tap on such a layout to a
 * purchase helper.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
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
 * List adapter for bought antivirus licences, as PinItem rows. Binding a row reads and rewrites
 * the shared selection collections in G, so showing the list affects the selection state.
 */
public class PinAdapter extends ArrayAdapter<PinItem> {

    /**
     * ArrayAdapter keeps the given list as its data, so getItem and getCount read straight from
     * it.
     */
    public PinAdapter(ArrayList<PinItem> pinItems) {
        super(G.appContext, R.layout.adapter_pin, pinItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PinItem pinItem = getItem(position);

        final PinViewHolder pinViewHolder;
        // Inflates only when there is no row to recycle; the holder in the tag spares recycled
        // rows the findViewById calls.
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_pin, parent, false);
            pinViewHolder = new PinViewHolder(convertView);
            convertView.setTag(pinViewHolder);
        } else {
            pinViewHolder = (PinViewHolder) convertView.getTag();
        }
        // Runs for fresh and recycled rows, so bind must reset every view state it sets in only
        // some cases, and each call also edits the G collections.
        pinViewHolder.bind(PinAdapter.this, pinItem, position);

        return convertView;
    }

    private static class PinViewHolder {
        private ImageView operatorImage;
        private TextView pinText, pinMaskText, dateText, amountText;
        private LinearLayout rootLayout, operatorLayout;
        private CheckBox deleteCheckBox;
        /**
         * Groups digits by the default locale, e.g. 250000 shows as 250,000 in an English locale.
         */
        private NumberFormat amountFormat = NumberFormat.getNumberInstance();
        /**
         * State of the buy-again toggle. It lives on the holder, so dialogs opened from the same
         * row share it, and each new dialog sets it back to true before its button can be tapped.
         */
        boolean bankListShown;

        public PinViewHolder(View convertView) {
            this.operatorImage = (ImageView) convertView.findViewById(R.id.ImageOperator);
            this.pinText = (TextView) convertView.findViewById(R.id.TextPin);
            this.pinMaskText = (TextView) convertView.findViewById(R.id.TextPinView);
            this.amountText = (TextView) convertView.findViewById(R.id.TextAmount);
            this.dateText = (TextView) convertView.findViewById(R.id.TextDate);
            this.rootLayout = (LinearLayout) convertView.findViewById(R.id.ButtonRoot);
            this.operatorLayout = (LinearLayout) convertView.findViewById(R.id.layoutOperator);
            this.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.chkDelete);
        }

        /**
         * Fills a recycled row for one item, sets its selection mode from item.mode, and attaches
         * the checkbox and row click handlers.
         */
        public void bind(final ArrayAdapter<PinItem> adapter, final PinItem item, final int position) {
            // After these four steps seenIds has gained this item's id plus everything
            // completedIds held before, and completedIds ends up holding the same elements as
            // seenIds, so every bind, including rebinds while scrolling, grows both.
            G.completedIds.add(item.id);
            G.seenIds.addAll(G.completedIds);
            G.completedIds.clear();
            G.completedIds.addAll(G.seenIds);

            // Types "1", "2" and "3" show the checkbox in place of the operator image; "0" and
            // unknown types show the image. "2" starts checked and adds the item to pinList,
            // while "0" and "3" empty the shared selection state.
            // The previous binding's listener is taken off first, so setChecked below reaches no
            // listener of another item.
            deleteCheckBox.setOnCheckedChangeListener(null);
            switch (item.mode) {
                case "0":
                    deleteCheckBox.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheckBox.setChecked(false);
                    G.pinList.removeAll(G.pinList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;
                case "1":
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(false);
                    break;
                case "2":
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(true);
                    // Afterwards pinList holds what selectedPins holds: this item plus the earlier
                    // pinList contents. pendingIds is replaced by completedIds, which here matches
                    // seenIds, every id bound since the last reset.
                    G.pinList.add(adapter.getItem(position));
                    G.selectedPins.addAll(G.pinList);
                    G.pinList.clear();
                    G.pinList.addAll(G.selectedPins);
                    G.pendingIds.clear();
                    G.pendingIds.addAll(G.completedIds);
                    break;
                case "3":
                    deleteCheckBox.setVisibility(View.VISIBLE);
                    operatorImage.setVisibility(View.GONE);
                    deleteCheckBox.setChecked(false);
                    G.pinList.removeAll(G.pinList);
                    G.pendingIds.removeAll(G.pendingIds);
                    G.seenIds.clear();
                    G.completedIds.clear();
                    break;
                default:
                    deleteCheckBox.setVisibility(View.GONE);
                    operatorImage.setVisibility(View.VISIBLE);
                    deleteCheckBox.setChecked(false);
                    break;
            }

            // The listener is attached after the switch, so the mode's setChecked call above does
            // not fire it for this item either.
            deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // isReady mirrors the latest toggle. Checking appends the item and its id, and
                    // once pinList reaches the adapter's count the "mark all" text swaps for
                    // "unmark all". isSyncing is one-shot: an uncheck while it is set wipes all
                    // selection state, and both branches clear it.
                    G.isReady = isChecked;
                    if (G.isReady) {
                        Log.i("LOG", "items 1: " + G.pendingIds);
                        G.pinList.add(adapter.getItem(position));
                        G.pendingIds.add(item.id);
                        // Example: with 5 rows, checking an item while pinList holds 4 gives size
                        // 5, which equals getCount() 5, so unmark all shows in place of mark all.
                        if (G.pinList.size() == adapter.getCount()) {
                            BaseActivity.markAllText.setVisibility(View.GONE);
                            BaseActivity.unmarkAllText.setVisibility(View.VISIBLE);
                        }
                        G.isSyncing = false;
                    } else if (G.isSyncing) {
                        G.pinList.removeAll(G.pinList);
                        G.pendingIds.removeAll(G.pendingIds);
                        G.seenIds.clear();
                        G.completedIds.clear();
                        G.isSyncing = false;
                    }
                    // This block runs on every uncheck, whether or not the isSyncing wipe ran
                    // first, so the item is always taken out.
                    if (!G.isReady) {
                        G.pinList.remove(adapter.getItem(position));
                        // Looking up the index first removes only the first matching id, and skips
                        // the removal when the id is absent (-1).
                        int pendingIndex = G.pendingIds.indexOf(item.id);
                        if (pendingIndex >= 0) {
                            G.pendingIds.remove(pendingIndex);
                        }
                        G.seenIds.clear();
                        G.completedIds.clear();
                        // Mark all is restored only once nothing is selected.
                        if (G.pinList.isEmpty()) {
                            BaseActivity.markAllText.setVisibility(View.VISIBLE);
                            BaseActivity.unmarkAllText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The operator name is lower-cased into two drawable names, e.g. a name X gives
            // antivirus_x for the row background and x for the icon.
            String operatorName = DialogManager.getOperatorName(item.productKind, false);
            int antivirusLogo = G.resources.getIdentifier("antivirus_" + operatorName.toLowerCase(),
                    "drawable", G.currentActivity.getPackageName());
            int iconResource = G.resources.getIdentifier(operatorName.toLowerCase(),
                    "drawable", G.currentActivity.getPackageName());
            // The background logo is set only while the image is visible, which after the switch
            // means mode "0" or an unknown mode.
            if (operatorImage.getVisibility() == View.VISIBLE) {
                // setBackground exists from API 16 (JELLY_BEAN), so older devices need the
                // setBackgroundDrawable call.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    operatorLayout.setBackgroundDrawable(G.resources.getDrawable(antivirusLogo));
                } else {
                    operatorLayout.setBackground(G.resources.getDrawable(antivirusLogo));
                }
            }
            // Resources.getDrawable throws NotFoundException for id 0, so a drawable with each
            // derived name has to exist.
            operatorImage.setImageDrawable(G.resources.getDrawable(iconResource));
            pinMaskText.setText(G.resources.getString(R.string.kind));
            pinText.setText(item.productName);
            // unitAmount must parse as an int. The parsed value is kept and reused for the
            // dialog's amount field.
            int amountLong = Integer.parseInt(item.unitAmount);
            amountText.setText(amountFormat.format(amountLong));
            dateText.setText(item.date);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Masks out the screen size class. Large (3) and xlarge (4) are above normal
                    // (2) and get a fixed 540-pixel dialog width; other sizes get full width.
                    int screenLayout = G.appContext.getResources()
                            .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    // A fresh dialog is built on every row tap. requestWindowFeature has to
                    // precede setContentView, because Android rejects feature requests once
                    // content is set.
                    final Dialog paymentDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    paymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    paymentDialog.setCancelable(true);
                    paymentDialog.setCanceledOnTouchOutside(true);
                    paymentDialog.setContentView(R.layout.dialog_pin);
                    // Copies the existing window attributes so that only the width changes when
                    // they are applied.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(paymentDialog.getWindow().getAttributes());
                    if (screenLayout > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        lp.width = 540;
                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    }
                    paymentDialog.getWindow().setAttributes(lp);
                    LinearLayout layoutStatus = (LinearLayout) paymentDialog.findViewById(R.id.layoutStatus);
                    LinearLayout buttonCallForUSSD = (LinearLayout) paymentDialog.findViewById(R.id.ButtonCall);
                    LinearLayout layoutBankUSSD = (LinearLayout) paymentDialog.findViewById(R.id.BankUSSD);
                    // Declared final because the buy-again listener below shows and hides this
                    // gateway container.
                    final LinearLayout dialogLayout = (LinearLayout) paymentDialog.findViewById(R.id.layoutBanks);
                    TextView status = (TextView) paymentDialog.findViewById(R.id.TextStatus);
                    TextView operator = (TextView) paymentDialog.findViewById(R.id.TextOperator);
                    TextView operatorView = (TextView) paymentDialog.findViewById(R.id.TextOperatorView);
                    TextView pin = (TextView) paymentDialog.findViewById(R.id.TextPin);
                    TextView serial = (TextView) paymentDialog.findViewById(R.id.TextSerial);
                    TextView amount = (TextView) paymentDialog.findViewById(R.id.TextAmount);
                    TextView date = (TextView) paymentDialog.findViewById(R.id.TextDate);

                    TextView txtType = (TextView) paymentDialog.findViewById(R.id.txtType);
                    TextView refID = (TextView) paymentDialog.findViewById(R.id.TextRefId);
                    txtType.setText(item.isOffline ? G.appContext.getString(R.string.offline) :
                            G.appContext.getString(R.string.online));

                    final ImageView imgPhone = (ImageView) paymentDialog.findViewById(R.id.imgPhone);
                    final Button btnBuyAgain = (Button) paymentDialog.findViewById(R.id.btnBuyAgain);
                    int titleString, imageBack;
                    // Only status "100" gives the green header and success title; any other string
                    // gives red and the failure title.
                    if (item.status.equals("100")) {
                        imageBack = R.drawable.dialog_header_green;
                        titleString = R.string.success;
                    } else {
                        imageBack = R.drawable.dialog_header_red;
                        titleString = R.string.unsuccess;
                    }
                    buttonCallForUSSD.setClickable(false);
                    layoutStatus.setBackgroundResource(imageBack);
                    status.setText(G.resources.getString(titleString));
                    operator.setText(item.productName);
                    operatorView.setText(G.resources.getString(R.string.kind));
                    pin.setText(item.pin);
                    serial.setText(item.serial);
                    amount.setText(amountFormat.format(amountLong));
                    date.setText(item.date);
                    refID.setText(item.tranId);
                    imgPhone.setVisibility(View.GONE);

                    // isShowing is still false here because show() is called at the end, so a
                    // newly built dialog always starts with bankListShown true and its first
                    // buy-again tap reveals the gateways.
                    if (!paymentDialog.isShowing()) {
                        bankListShown = true;
                    }
                    // The vibrator gives a 30 ms buzz as tap feedback, both here and on gateway
                    // taps.
                    final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    btnBuyAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            vibrator.vibrate(30);
                            // Each tap flips between showing the gateway container with the
                            // closing label and hiding it with the buy-again label.
                            if (bankListShown) {
                                dialogLayout.setVisibility(View.VISIBLE);
                                btnBuyAgain.setText(G.resources.getString(R.string.closing));
                                bankListShown = false;
                            } else {
                                dialogLayout.setVisibility(View.GONE);
                                btnBuyAgain.setText(G.resources.getString(R.string.buy_again));
                                bankListShown = true;
                            }
                        }
                    });

                    // The USSD layout starts hidden and appears again only if the gateway list
                    // names USSD, since that entry resolves to the same BankUSSD id.
                    layoutBankUSSD.setVisibility(View.GONE);
                    try {
                        // G.paymentGateways must be JSON array text. For example,
                        // ["Mobile","Card"] makes the loop reveal BankMobile and BankInternet.
                        JSONArray paymentGateways = new JSONArray(G.paymentGateways);

                        for (int i = 0; i < paymentGateways.length(); i++) {
                            String bank = "Bank" + paymentGateways.get(i);
                            // Gateways other than USSD and Mobile share the internet payment layout
                            if (!paymentGateways.get(i).equals("USSD") && !paymentGateways.get(i).equals("Mobile")) {
                                bank = "BankInternet";
                            }
                            // getIdentifier returns 0 when the layout has no view id with that
                            // name; such entries are skipped and never passed to findViewById.
                            final int bankId = G.resources.getIdentifier(bank, "id", G.appContext.getPackageName());
                            if (bankId == 0) {
                                continue;
                            }
                            // Several entries other than USSD and Mobile all resolve to
                            // BankInternet, so that layout is simply given an equivalent listener
                            // again.
                            final LinearLayout bankLayout = (LinearLayout) paymentDialog.findViewById(bankId);
                            bankLayout.setVisibility(View.VISIBLE);
                            bankLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    vibrator.vibrate(30);
                                    // The dialog is dismissed before the switch, so it closes
                                    // whatever the bank name is, even one with no case, such as
                                    // USSD.
                                    paymentDialog.dismiss();
                                    ZarinpalPurchase zarinpal = new ZarinpalPurchase();
                                    WebPurchase mobile = new WebPurchase();
                                    // getResourceEntryName gives the id's name, e.g. BankInternet,
                                    // and removing "Bank" leaves Internet for the switch.
                                    String bankName = v.getResources().getResourceEntryName(bankId).replace("Bank", "");
                                    switch (bankName) {
                                        case "Zarinpal":
                                            // Phone and email are read from userPrefs, with ""
                                            // when a key has never been stored.
                                            zarinpal.buyProductWithGateway(G.userPrefs.getString("phone", ""), item.productKind,
                                                    G.userPrefs.getString("email", ""), "Zarinpal");
                                            break;
                                        case "Mobile":
                                            // The stored phone is passed for both phone arguments.
                                            mobile.buyProduct(item.productKind, G.userPrefs.getString("phone", ""),
                                                    G.userPrefs.getString("phone", ""), G.userPrefs.getString("email", ""));
                                            break;
                                        case "Internet":
                                            // The Internet entry uses the same helper as the
                                            // named-gateway case but passes "" as the gateway
                                            // name.
                                            zarinpal.buyProductWithGateway(G.userPrefs.getString("phone", ""), item.productKind,
                                                    G.userPrefs.getString("email", ""), "");
                                            break;
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed gateway string ends the loop early. Layouts revealed before
                        // the failure stay visible, and the dialog is still shown below.
                        e.printStackTrace();
                        Log.i("LOG", "payment JSONException: " + e);
                    }

                    // Shown last, after every view, label and listener is in place.
                    paymentDialog.show();
                }
            });
        }
    }
}

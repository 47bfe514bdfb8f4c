/*
 * Builds the rows of a bill list, reuses each inflated row through a holder kept in its tag, and
 * opens a detail dialog when a row is tapped. getView inflates a row or recovers its holder, then
 * hands the bill to bind. bind first updates the id collections on G and applies the bill's filter
 * mode to the checkbox and image. It then attaches a checkbox listener that adds the bill to or
 * removes it from G.billList and G.pendingIds and swaps BaseActivity's mark-all and unmark-all
 * texts, and finally fills the text fields. bind runs on every scroll-driven rebind, so the G
 * collections change as rows appear, not only when the user taps.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BaseActivity;
import com.brineno.app.charge.model.Bill;

import ir.aftabcharge.app.R;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * List adapter for Bill rows. Like the pin list, binding a row rewrites shared selection state in
 * G, here through billList.
 */
public class BillAdapter extends ArrayAdapter<Bill> {

    /**
     * ArrayAdapter keeps the given list as its data, so getItem and getCount below read straight
     * from it; G.appContext supplies the context.
     */
    public BillAdapter(ArrayList<Bill> bills) {
        super(G.appContext, R.layout.adapter_bill, bills);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bill bill = getItem(position);

        final BillViewHolder billViewHolder;
        // A null convertView means there is no row to recycle. The row is inflated with
        // attachToRoot false so the list adds it itself, and the holder goes into the tag so later
        // recycles skip the findViewById calls.
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_bill, parent, false);
            billViewHolder = new BillViewHolder(convertView);
            convertView.setTag(billViewHolder);
        } else
            billViewHolder = (BillViewHolder) convertView.getTag();
        // bind runs for fresh and recycled rows alike, so every view state it sets in only some
        // cases must also be reset in the others, and each call also edits the G collections.
        billViewHolder.bind(BillAdapter.this, bill, position);

        return convertView;
    }

    /**
     * Holds one row's views for as long as that row view lives; the same holder is rebound to
     * different bills as the list scrolls.
     */
    private static class BillViewHolder {
        ImageView billImage;
        TextView billIdText, paymentIdText, dateText, amountText;
        LinearLayout rootLayout, statusLayout;
        CheckBox deleteCheckBox;
        /**
         * Uses the default locale's grouping, e.g. 1500000 shows as 1,500,000 in an English
         * locale.
         */
        NumberFormat amountFormat = NumberFormat.getNumberInstance();

        public BillViewHolder(View convertView) {
            this.billImage = (ImageView) convertView.findViewById(R.id.ImageBill);
            this.billIdText = (TextView) convertView.findViewById(R.id.TextBillID);
            this.paymentIdText = (TextView) convertView.findViewById(R.id.TextPaymentID);
            this.amountText = (TextView) convertView.findViewById(R.id.TextAmount);
            this.dateText = (TextView) convertView.findViewById(R.id.TextDate);
            this.statusLayout = (LinearLayout) convertView.findViewById(R.id.LayoutStatus);
            this.rootLayout = (LinearLayout) convertView.findViewById(R.id.ButtonRoot);
            this.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.chkDelete);
        }

        public void bind(final ArrayAdapter<Bill> adapter, final Bill bill, final int position) {
            int statusBackground;
            // After these four steps seenIds has gained this bill's id plus everything
            // completedIds held before, and completedIds ends up holding the same elements as
            // seenIds, so each bind grows both collections.
            G.completedIds.add(bill.id);
            G.seenIds.addAll(G.completedIds);
            G.completedIds.clear();
            G.completedIds.addAll(G.seenIds);

                // Same modes as the pin rows: "1" to "3" show the checkbox, and "2" starts checked
                // and adds the bill. "0" and "3" clear billList, pendingIds, seenIds and
                // completedIds.
                // The previous binding's listener is taken off first, so setChecked below reaches no
                // listener of another item.
                deleteCheckBox.setOnCheckedChangeListener(null);
                switch (bill.filter) {
                    case "0":
                        deleteCheckBox.setVisibility(View.GONE);
                        billImage.setVisibility(View.VISIBLE);
                        deleteCheckBox.setChecked(false);
                        G.billList.removeAll(G.billList);
                        G.pendingIds.removeAll(G.pendingIds);
                        G.seenIds.clear();
                        G.completedIds.clear();
                        break;
                    case "1":
                        deleteCheckBox.setVisibility(View.VISIBLE);
                        billImage.setVisibility(View.GONE);
                        deleteCheckBox.setChecked(false);
                        break;
                    case "2":
                        deleteCheckBox.setVisibility(View.VISIBLE);
                        billImage.setVisibility(View.GONE);
                        deleteCheckBox.setChecked(true);
                        // After these lines billList holds what selectedBills holds, which is this
                        // bill plus the earlier contents of billList. pendingIds is replaced by
                        // completedIds, which at this point matches seenIds: every id bound since
                        // the last reset.
                        G.billList.add(adapter.getItem(position));
                        G.selectedBills.addAll(G.billList);
                        G.billList.clear();
                        G.billList.addAll(G.selectedBills);
                        G.pendingIds.clear();
                        G.pendingIds.addAll(G.completedIds);
                        break;
                    case "3":
                        deleteCheckBox.setVisibility(View.VISIBLE);
                        billImage.setVisibility(View.GONE);
                        deleteCheckBox.setChecked(false);
                        G.billList.removeAll(G.billList);
                        G.pendingIds.removeAll(G.pendingIds);
                        G.seenIds.clear();
                        G.completedIds.clear();
                        break;
                    default:
                        deleteCheckBox.setVisibility(View.GONE);
                        billImage.setVisibility(View.VISIBLE);
                        deleteCheckBox.setChecked(false);
                        break;
                }

            // The listener is attached after the switch, so the setChecked call for the mode does
            // not fire it for this bill either.
            deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking appends the bill and its id, and swaps to "unmark all" once
                    // billList size equals the adapter count. An uncheck while isSyncing is set
                    // wipes every selection collection; both branches reset isSyncing.
                    G.isReady = isChecked;
                    if (G.isReady) {
                        Log.i("LOG", "items 1: " + G.pendingIds);
                        G.billList.add(adapter.getItem(position));
                        G.pendingIds.add(bill.id);

                        // Example: with 4 rows, checking a bill while billList already holds 3
                        // gives size 4, which equals getCount() 4, so unmark all replaces mark
                        // all.
                        if (G.billList.size() == adapter.getCount()) {
                            BaseActivity.markAllText.setVisibility(View.GONE);
                            BaseActivity.unmarkAllText.setVisibility(View.VISIBLE);
                        }
                        G.isSyncing = false;
                    } else if (G.isSyncing) {
                        G.billList.removeAll(G.billList);
                        G.pendingIds.removeAll(G.pendingIds);
                        G.seenIds.clear();
                        G.completedIds.clear();
                        G.isSyncing = false;
                    }
                    // This block runs on every uncheck, after the isSyncing wipe if there was one,
                    // so the bill is still removed when no wipe ran.
                    if (!G.isReady) {
                        G.billList.remove(adapter.getItem(position));
                        // indexOf followed by removal by index drops only the first matching id,
                        // and skips the removal when the id is absent (index -1).
                        int pendingIndex = G.pendingIds.indexOf(bill.id);
                        if (pendingIndex >= 0) {
                            G.pendingIds.remove(pendingIndex);
                        }
                        G.seenIds.clear();
                        G.completedIds.clear();
                        // Mark all comes back only once the last selected bill is gone.
                        if (G.billList.isEmpty()) {
                            BaseActivity.markAllText.setVisibility(View.VISIBLE);
                            BaseActivity.unmarkAllText.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // The drawable name is built from billType, e.g. billType 3 looks up a drawable named
            // bill3. getIdentifier returns 0 when no such drawable exists.
            int billImageId = G.resources.getIdentifier("bill" + bill.billType, "drawable",
                    G.currentActivity.getPackageName());
            billImage.setImageResource(billImageId);
            Log.i("LOG", "image id in bill adapter: " + billImageId);

            billIdText.setText(bill.billId);
            paymentIdText.setText(bill.paymentId);
            // billAmount must be an integer string within int range; Integer.parseInt throws
            // NumberFormatException for values such as "12.5" or an empty string.
            amountText.setText(amountFormat.format(Integer.parseInt(bill.billAmount)));
            dateText.setText(bill.date);

            // Only the exact status "100" gives green; any other string gives red.
            if (bill.status.equals("100")) {
                statusBackground = R.color.green;
            } else {
                statusBackground = R.color.red;
            }
            statusLayout.setBackgroundResource(statusBackground);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Masks the size class out of screenLayout. Large (3) and xlarge (4) are above
                    // normal (2) and get the fixed 540-pixel width; smaller screens get full
                    // width.
                    int screenLayout = G.appContext.getResources()
                            .getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    // A new dialog is built on each tap. requestWindowFeature has to come before
                    // setContentView, because Android rejects feature requests once content is
                    // set.
                    final Dialog billDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                    billDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    billDialog.setCancelable(true);
                    billDialog.setCanceledOnTouchOutside(true);
                    billDialog.setContentView(R.layout.dialog_bill);
                    // The current window attributes are copied first so that only the width
                    // changes when they are written back.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(billDialog.getWindow().getAttributes());
                    if (screenLayout > Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                        lp.width = 540;
                    } else {
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    }
                    billDialog.getWindow().setAttributes(lp);
                    ImageView simImage = (ImageView) billDialog.findViewById(R.id.ImageBill);
                    TextView billId = (TextView) billDialog.findViewById(R.id.TextBillID);
                    TextView paymentId = (TextView) billDialog.findViewById(R.id.TextPaymentID);
                    TextView amount = (TextView) billDialog.findViewById(R.id.TextAmount);
                    TextView paymentDate = (TextView) billDialog.findViewById(R.id.TextDate);
                    TextView txtType = (TextView) billDialog.findViewById(R.id.txtType);
                    TextView refID = (TextView) billDialog.findViewById(R.id.TextRefId);
                    // isOffline selects the offline or the online label.
                    txtType.setText(bill.isOffline ? G.appContext.getString(R.string.offline) :
                            G.appContext.getString(R.string.online));

                    // Reuses the drawable id worked out for the row, so the dialog shows the same
                    // bill-type picture.
                    simImage.setBackgroundResource(billImageId);
                    billId.setText(bill.billId);
                    paymentId.setText(bill.paymentId);
                    amount.setText(amountFormat.format(Integer.parseInt(bill.billAmount)));
                    paymentDate.setText(bill.date);
                    // Concatenating with "" turns tranId into a String, so setText takes the text
                    // overload and not the resource-id one if tranId is numeric.
                    refID.setText("" + bill.tranId);
                    billDialog.show();
                }
            });
        }
    }
}

/*
 * Lists fine items with their city, location, kind, amount and date, and opens BillActivity for
 * the tapped fine. getView reuses each row's holder from the view tag and calls bind, which fills
 * the texts and installs a click listener. The intent carries only the activity_name extra; the
 * item's position, bill id and payment id are handed over through G fields set just before the
 * activity starts.
 */
package com.brineno.app.charge.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.model.BillItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class CarFineAdapter extends ArrayAdapter<BillItem> {

    public CarFineAdapter(ArrayList<BillItem> billItems) {
        super(G.appContext, R.layout.adapter_car_fine, billItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final BillItem item = getItem(position);

        final CarFineViewHolder viewHolder;
        if (convertView == null) {
            // Inflates only when there is no row to recycle, and keeps the holder in the tag so
            // recycled rows skip findViewById.
            convertView = G.layoutInflater.inflate(R.layout.adapter_car_fine, parent, false);
            viewHolder = new CarFineViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (CarFineViewHolder) convertView.getTag();
        viewHolder.bind(CarFineAdapter.this, item, position);

        return convertView;
    }

    private static class CarFineViewHolder {
        private TextView locationText, kindText, amountText, dateTimeText, typeText;
        private LinearLayout fineLayout;

        public CarFineViewHolder(View convertView) {
            this.locationText = (TextView) convertView.findViewById(R.id.txtFineLocation);
            this.kindText = (TextView) convertView.findViewById(R.id.txtFineKind);
            this.amountText = (TextView) convertView.findViewById(R.id.txtAmount);
            this.dateTimeText = (TextView) convertView.findViewById(R.id.txtDateTime);
            this.typeText = (TextView) convertView.findViewById(R.id.txtFineType);
            this.fineLayout = (LinearLayout) convertView.findViewById(R.id.layoutCarFine);
        }

        public void bind(final ArrayAdapter<BillItem> adapter, final BillItem item, final int position) {
            // Joins three fields with " - ", e.g. city A, location B and type C show as "A - B -
            // C".
            locationText.setText(item.city + " - " + item.location + " - " + item.type);
            kindText.setText(item.description);
            typeText.setText(item.type);
            // The last character of amount is dropped before formatting, e.g. "12345" becomes
            // "1234". An empty amount makes substring throw, so amount needs at least one
            // character.
            amountText.setText(G.toPersianDigits(
                    G.formatAmount(item.amount.substring(0, item.amount.length() - 1))));
            dateTimeText.setText(G.toPersianDigits(item.datetime));

            fineLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These G fields are written before startActivity, so they already hold this
                    // fine's values when the activity starts.
                    G.counter = item.position;
                    G.appTitle = item.billId;
                    G.lastError = item.paymentId;

                    final Intent billIntent = new Intent(G.currentActivity, BillActivity.class);
                    billIntent.putExtra("activity_name", G.resources.getString(R.string.pay_car_fine));
                    G.currentActivity.startActivity(billIntent);
                    // The progress dialog is dismissed after the activity is launched.
                    G.progressDialog.dismiss();
                }
            });
        }
    }
}

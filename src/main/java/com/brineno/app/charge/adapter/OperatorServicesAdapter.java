/*
 * Shows one row per ServiceItem using the same recycle-and-holder pattern: getView reuses or
 * inflates adapter_operator_services, and the holder's bind fills the row. bind sets the title and
 * chooses a bordered background drawable from the item's operator name. A click vibrates briefly
 * and starts ServiceDetailsActivity, passing the item's details, title and operator name as
 * extras.
 */
package com.brineno.app.charge.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.charge.model.ServiceItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class OperatorServicesAdapter extends ArrayAdapter<ServiceItem> {

    public OperatorServicesAdapter(ArrayList<ServiceItem> data) {
        super(G.appContext, R.layout.adapter_operator_services, data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the item for this position

        ServiceItem item = getItem(position);

        // Get the rootView for the item layout, if it is available
        // (recycled), inflate otherwise ;)
        // Then initialize the viewHolder with the item rootView.
        // Finally "attach" the data to the views.
        OperatorServicesViewHolder viewHolder;
        View rootView = convertView;
        // The layout is inflated and a holder attached only when no recycled row is offered. A
        // recycled row reuses the holder stored in its tag.
        if (rootView == null) {
            rootView = G.layoutInflater.inflate(R.layout.adapter_operator_services, parent,
                    false);
            viewHolder = new OperatorServicesViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (OperatorServicesViewHolder) rootView.getTag();
        }
        // Each bind replaces the title, the background and the click listener, so nothing from the
        // row's earlier item remains.
        viewHolder.bind(this, item, position);

        // Return the constructed view
        return rootView;
    }

    // Class to cache the rootView, to improve the speed
    private static class OperatorServicesViewHolder {

        public LinearLayout contentLayout;
        public TextView kindText;
        /**
         * intent is rebuilt on every click; the field keeps only the last one built.
         */
        Intent intent;

        public OperatorServicesViewHolder(View rootView) {
            kindText = (TextView) rootView.findViewById(R.id.txtServiceKind);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.layoutContent);
        }

        public void bind(final ArrayAdapter<ServiceItem> adapter,
                         final ServiceItem item, int position) {
            kindText.setText(item.title);

            Log.i("LOG", "log");
            // Customize the color of the services layout based on the operator's color

            Drawable drawableComponent = null;
            final String operatorName = item.operatorName;

            // Only "mci", "mtn" and "rtl" choose a drawable. Any other name leaves it null, which
            // removes the background, and a null operatorName throws on the string switch.
            switch (operatorName) {
                case "mci":
                    drawableComponent = G.resources.getDrawable(R.drawable.button_mci_collapse_border);
                    break;
                case "mtn":
                    drawableComponent = G.resources.getDrawable(R.drawable.button_mtn_collapse_border);
                    break;
                case "rtl":
                    drawableComponent = G.resources.getDrawable(R.drawable.button_rtl_collapse_border);
            }

            // setBackground exists only from API 16 (JELLY_BEAN), so older releases fall back to
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentLayout
                        .setBackgroundDrawable(drawableComponent);

            } else {
                contentLayout
                        .setBackground(drawableComponent);

            }

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Vibrator mv = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // A 30 ms pulse acts as tap feedback; Vibrator.vibrate requires the VIBRATE
                    // permission.
                    mv.vibrate(30);
                    intent = new Intent(G.baseContext, ServiceDetailsActivity.class);
                    // ServiceDetailsActivity has to read these same three keys: "values", "title"
                    // and "operatorName".
                    intent.putExtra("values", item.details);
                    intent.putExtra("title", item.title);
                    intent.putExtra("operatorName", item.operatorName);
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when G.baseContext is not
                    // an Activity; without it, that case throws.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    G.baseContext.startActivity(intent);
                }

            });
        }
    }
}

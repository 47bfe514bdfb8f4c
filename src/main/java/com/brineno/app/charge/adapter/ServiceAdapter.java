/*
 * Fills a list of operator services using a view holder: getView inflates a row only when there is
 * none to reuse, and otherwise rebinds the holder cached in the row's tag. bind decides for each
 * item whether its code is a group (text starting with "{") or a number to dial. A group opens
 * ServiceDetailsActivity in its dialog form with the raw group text. A dialable code is called
 * directly when CALL_PHONE is granted, and otherwise after a dialog explaining the permission.
 * Every tap gives a short vibration.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.charge.item.ServiceItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

/**
 * List adapter for the services of one operator group. A row shows the service's name and code,
 * and tapping it dials the code. A row whose code is a group of services (a JSON object) shows its
 * name only, and tapping it lists that group in ServiceDetailsActivity's dialog.
 */
public class ServiceAdapter extends ArrayAdapter<ServiceItem> {

    public ServiceAdapter(ArrayList<ServiceItem> data) {
        // The base class gets the row layout id, but getView inflates rows itself with G's
        // inflater.
        super(G.appContext, R.layout.adapter_service, data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ServiceItem item = getItem(position);

        ServiceViewHolder viewHolder;
        View rootView = convertView;
        // A null convertView means the list has no row to recycle. The new row keeps its holder as
        // its tag, so a recycled row finds its child views without calling findViewById again.
        if (rootView == null) {
            // attachToRoot is false: the parent supplies layout params, and the list adds the row
            // itself.
            rootView = G.layoutInflater.inflate(R.layout.adapter_service, parent,
                    false);
            viewHolder = new ServiceViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ServiceViewHolder) rootView.getTag();
        }
        // Runs for new and recycled rows alike. It replaces the texts and the click listener, so a
        // recycled row never keeps the previous item's action.
        viewHolder.bind(item);

        return rootView;
    }

    // Class to cache the rootView, to improve the speed
    private static class ServiceViewHolder {

        public LinearLayout contentLayout;
        public TextView nameText;
        public TextView codeText;

        public ServiceViewHolder(View rootView) {
            nameText = (TextView) rootView.findViewById(R.id.txtServiceName);
            codeText = (TextView) rootView.findViewById(R.id.txtServiceCode);
            contentLayout = (LinearLayout) rootView.findViewById(R.id.layoutContent);
        }

        public void bind(final ServiceItem item) {
            // Only the first character is checked: a code such as "*141*1#" is dialled, while one
            // starting with "{" is treated as a group.
            final boolean isGroup = item.code.startsWith("{");
            nameText.setText(item.name);
            // A group row leaves its code text empty, so the group's raw text is never shown.
            codeText.setText(isGroup ? "" : item.code);

            contentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // Vibrates for 30 ms.
                    vibrator.vibrate(30);

                    if (isGroup) {
                        Intent intent = new Intent(G.currentActivity, ServiceDetailsActivity.class);
                        intent.putExtra("operatorName", item.operatorName);
                        intent.putExtra("activityName", "dialog");
                        // The group's text passes unparsed in "values", with the row's name as the
                        // title.
                        intent.putExtra("values", item.code);
                        intent.putExtra("title", item.name);
                        G.currentActivity.startActivity(intent);
                        // The return keeps a group tap from reaching the dialling code below.
                        return;
                    }

                    // '#' would start a URI fragment and cut the code, so a USSD code sends it as
                    // %23. For example, *141*1# becomes tel:*141*1%23.
                    String uri = "tel:" + (item.isUssdCode ? item.code.replace("#", Uri.encode("#")) : item.code);

                    // Without CALL_PHONE, an explanatory dialog leads to PermissionsResultActivity,
                    // which gets the code in the "operator" extra.
                    if (ContextCompat.checkSelfPermission(G.currentActivity,
                            android.Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // setCanceledOnTouchOutside(false) below leaves the button as the way to
                        // close it.
                        final Dialog permissionDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
                        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        permissionDialog.setContentView(R.layout.dialog_need_permission);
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
                                // NEW_TASK is required because the activity is started from the
                                // application context, not from an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("service", "operatorsServices");
                                // Carries item.code as stored, not the encoded tel: uri built
                                // above.
                                intent.putExtra("operator", item.code);
                                G.appContext.startActivity(intent);
                            }
                        });
                    } else {
                        // ACTION_CALL places the call without a confirmation screen, so it runs
                        // only on this branch, where CALL_PHONE is granted.
                        G.currentActivity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(uri)));
                    }
                }
            });
        }
    }
}

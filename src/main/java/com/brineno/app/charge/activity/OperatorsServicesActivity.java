/*
 * Lists one operator's services. The operator key and its services object arrive as extras. Each
 * top-level key of that object becomes a ServiceItem, with the key as the title and its value,
 * re-serialised, as the details. The items go into serviceItems, which OperatorServicesAdapter
 * shows in the ListView. The action-bar title is a fixed prefix followed by the operator's string
 * resource.
 */
package com.brineno.app.charge.activity;

import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.OperatorServicesAdapter;
import com.brineno.app.charge.model.ServiceItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorsServicesActivity extends BaseActivity {

    public ArrayAdapter adapter;
    JSONObject servicesJson;
    /**
     * The same list instance is handed to the adapter, so items added later in onCreate appear
     * once notifyDataSetChanged runs.
     */
    ArrayList<ServiceItem> serviceItems = new ArrayList<ServiceItem>();

    @Override
    protected void onResume() {
        // Registers this screen as the current activity in G each time it comes to the front, so
        // other code that uses G.currentActivity targets it.
        G.currentActivity = this;
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators_services);
        setupActionBar();

        Bundle extras = getIntent().getExtras();
        String operatorName = extras.getString("operatorName");
        String operatorServicesJsonString = extras.getString("operatorServices");

        // The operator key from the extras, e.g. "mci", must also name a string resource, because
        // that resource supplies the text after the prefix.
        String title = "\u062e\u062f\u0645\u0627\u062a " + getResources().getString(getResources().getIdentifier(operatorName, "string", getPackageName()));
        logoText.setText(title);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);


        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                finish();
            }
        });

        // create Adapter & ListView
        ListView lstServices = (ListView) findViewById(R.id.lstServices);
        adapter = new OperatorServicesAdapter(serviceItems);

        try {
            servicesJson = new JSONObject(operatorServicesJsonString);

            Iterator<String> iter = servicesJson.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Each service value must itself be a JSON object. On the first value that is not,
                // the loop stops, and the items already added remain in the list.
                JSONObject servicesValue = servicesJson.getJSONObject(key);
                ServiceItem s = new ServiceItem();
                s.title = key;
                s.details = servicesValue.toString();
                s.operatorName = operatorName;
                serviceItems.add(s);
            }
        } catch (JSONException e) {
            Log.i("LOG", "JSONException in operators services activity is: " + e);
            e.printStackTrace();
        }
        // The adapter is attached after parsing, so the list shows whatever was collected, even if
        // parsing failed part way.
        lstServices.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}

/*
 * Lists stored records whose product kind starts with "AN" and lets the user enter a selection
 * mode to delete them. loadRecords reads the pin table newest first into the adapter and tags each
 * item with the current filterMode string. The trash, mark-all, unmark-all, delete and back
 * handlers each change filterMode and the header's visibility. Each then rebuilds and clears the
 * adapter and reloads, so the list shows what is in the table. The rows to delete come from the
 * shared lists in G: pinList, pendingIds and completedIds. G.isSyncing is set false when marking
 * changes and true after a delete.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.PinAdapter;
import com.brineno.app.charge.model.PinItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class ListAntiVirusActivity extends BaseActivity
{
    ListView listView;
    Vibrator vibrator;
    TextView emptyView;
    /**
     * Backing list given to every new PinAdapter. Each handler clears the adapter before
     * loadRecords adds every matching row again, which keeps rows from showing up twice.
     */
    ArrayList<PinItem> records = new ArrayList<>();
    ArrayAdapter<PinItem> adapter;
    /**
     * Mode string copied onto every loaded item. "0" is set on start, on back and after a
     * successful delete; "1" by the trash icon; "2" by mark all; and "3" by unmark all.
     */
    String filterMode = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_pin);
        setupActionBar();
        vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
        logoText.setText(G.resources.getString(R.string.antivirus_report));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            public void onClick(View view)
                            {
                                vibrator.vibrate(30);
                                ListAntiVirusActivity.this.finish();
                            }
                        }
                );
        listView = (ListView) findViewById(R.id.ListView);
        emptyView = (TextView) findViewById(R.id.txtNoList);
        // Masking screenLayout keeps only the size class. Large screens get a dimension resource
        // in pixels, any larger class gets 32 scaled pixels, and smaller screens keep the layout's
        // size.
        int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.resources.getDimension(R.dimen.text_button_big));
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
            emptyView.setTextSize(32);

        // The adapter wraps the shared records list, and each handler below replaces it the same
        // way.
        adapter = new PinAdapter(records);
        listView.setAdapter(adapter);
        adapter.clear();

        // Enters selection mode: the list is reloaded with mode "1", and the trash bar replaces
        // the header only when there is at least one row.
        trashIcon.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                adapter = new PinAdapter(records);
                                listView.setAdapter(adapter);
                                adapter.clear();
                                filterMode = "1";
                                loadRecords();
                                if (adapter.getCount() > 0)
                                {
                                    vibrator.vibrate(30);
                                    logoLayout.setVisibility(View.GONE);
                                    trashLayout.setVisibility(View.VISIBLE);
                                    LinearLayout.LayoutParams  params=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,.5f);
                                    params.setMargins(10, 0, 0, 0);
                                    // On screens above normal size, the mark, delete and back
                                    // controls move from their current parents into the trash bar,
                                    // each with half weight and a 10 px left margin. A view must
                                    // be removed from its parent before addView will accept it.
                                    if(screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL)
                                    {
                                        ((LinearLayout)markLayout.getParent()).removeView(markLayout);
                                        trashLayout.addView(markLayout, params);
                                        ((LinearLayout)deleteText.getParent()).removeView(deleteText);
                                        trashLayout.addView(deleteText, params);
                                        ((LinearLayout)backText.getParent()).removeView(backText);
                                        trashLayout.addView(backText, params);
                                    }
                                }
                                // The icon's background is cleared whether or not selection mode
                                // was entered.
                                trashIcon.setBackgroundResource(0);
                            }
                        }
                );
        // Mark all and unmark all swap which of the two labels is visible, then reload so every
        // item carries mode "2", or "3" in the handler below.
        markAllText.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                vibrator.vibrate(30);
                                adapter = new PinAdapter(records);
                                listView.setAdapter(adapter);
                                adapter.clear();
                                filterMode = "2";
                                markAllText.setVisibility(View.GONE);
                                unmarkAllText.setVisibility(View.VISIBLE);
                                G.isSyncing = false;
                                loadRecords();
                            }
                        }
                );
        unmarkAllText.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                vibrator.vibrate(30);
                                adapter = new PinAdapter(records);
                                listView.setAdapter(adapter);
                                adapter.clear();
                                filterMode = "3";
                                markAllText.setVisibility(View.VISIBLE);
                                unmarkAllText.setVisibility(View.GONE);
                                G.isSyncing = false;
                                loadRecords();
                            }
                        }
                );
        deleteText.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                vibrator.vibrate(30);
                                // With nothing selected, the screen stays in selection mode with
                                // mode "1" and a toast asks for at least one item. Otherwise the
                                // normal header comes back before the delete runs.
                                if (G.pinList.isEmpty())
                                {
                                    markAllText.setVisibility(View.VISIBLE);
                                    unmarkAllText.setVisibility(View.GONE);
                                    filterMode = "1";
                                    Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
                                } else
                                {
                                    filterMode = "0";
                                    logoLayout.setVisibility(View.VISIBLE);
                                    trashLayout.setVisibility(View.GONE);
                                    markAllText.setVisibility(View.VISIBLE);
                                    unmarkAllText.setVisibility(View.GONE);
                                    trashIcon.setBackgroundResource(R.drawable.selector);
                                }
                                if (filterMode.equals("2") && G.completedIds.size() == G.pinList.size())
                                {
                                    adapter.clear();
                                    logoLayout.setVisibility(View.VISIBLE);
                                    trashLayout.setVisibility(View.GONE);
                                    for (int i = 0; i < G.completedIds.size(); i++)
                                    {
                                        try
                                        {
                                            // Each delete is limited to product kinds starting
                                            // with "AN", so an id that belongs to another kind of
                                            // record removes nothing here.
                                            G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'AN%' AND id=" + String.valueOf(G.completedIds.get(i)));
                                        }
                                        catch (Exception ex)
                                        {
                                            Log.i("LOG", "problem in updating table in antivirus: ", ex);
                                        }
                                    }
                                } else
                                {
                                    if (!filterMode.equals("3") && !filterMode.equals("1"))
                                        filterMode = "0";
                                    // Relies on G.pendingIds holding, at the same index, the row
                                    // id of each G.pinList entry. If pendingIds is shorter, get
                                    // throws inside the try, the error is logged, and the entry is
                                    // still removed from the adapter.
                                    for (int i = 0; i < G.pinList.size(); i++)
                                    {
                                        try
                                        {
                                            G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'AN%' AND id=" + String.valueOf(G.pendingIds.get(i)));
                                        }
                                        catch (Exception e)
                                        {
                                            Log.i("LOG", "problem in updating table in antivirus: ", e);
                                        }
                                        adapter.remove(G.pinList.get(i));
                                    }
                                    // Once the rows are deleted, the shared selection lists are
                                    // emptied so the next selection starts fresh; calling
                                    // removeAll with the list itself empties it.
                                    G.isSyncing = true;
                                    G.pinList.removeAll(G.pinList);
                                    G.pendingIds.removeAll(G.pendingIds);
                                    adapter = new PinAdapter(records);
                                    listView.setAdapter(adapter);
                                    adapter.clear();
                                }
                                // Reloads from the table. If nothing remains, the trash controls
                                // are hidden and the empty message is shown.
                                loadRecords();
                                if (adapter.getCount() == 0)
                                {
                                    trashLayout.setVisibility(View.GONE);
                                    trashIcon.setVisibility(View.GONE);
                                    logoLayout.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );
        // Leaves selection mode without deleting anything: mode "0", the normal header, the trash
        // icon's background restored and the list reloaded.
        backText.setOnClickListener
                (
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                vibrator.vibrate(30);
                                adapter = new PinAdapter(records);
                                listView.setAdapter(adapter);
                                adapter.clear();
                                filterMode = "0";
                                logoLayout.setVisibility(View.VISIBLE);
                                trashLayout.setVisibility(View.GONE);
                                markAllText.setVisibility(View.VISIBLE);
                                unmarkAllText.setVisibility(View.GONE);
                                trashIcon.setBackgroundResource(R.drawable.selector);
                                loadRecords();
                            }
                        }
                );
        // The first load uses mode "0". With no rows the trash icon is hidden, since there is
        // nothing to delete.
        loadRecords();
        if (adapter.getCount() == 0)
            trashIcon.setVisibility(View.GONE);
    }
    /**
     * Appends every pin row whose product kind starts with "AN", highest id first, to the current
     * adapter. It never clears the adapter, so callers clear it first. Any exception, such as a
     * null isOffline value, stops the load and is only logged; the message depends on whether
     * WRITE_EXTERNAL_STORAGE is granted.
     */
    private void loadRecords()
    {
        try {
            Cursor resultCursor
                    = G.database.rawQuery("SELECT * FROM pin WHERE pin_product_kind LIKE 'AN%' ORDER BY id DESC", null);
            while (resultCursor.moveToNext())
            {
                // The empty message is hidden only when at least one row is found. An empty result
                // leaves both views as they were.
                emptyView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                PinItem item = new PinItem();
                item.id = resultCursor.getInt(resultCursor.getColumnIndex("id"));
                item.status = resultCursor.getString(resultCursor.getColumnIndex("status"));
                item.tranId = resultCursor.getString(resultCursor.getColumnIndex("tran_id"));
                item.productName = resultCursor.getString(resultCursor.getColumnIndex("pin_product_name"));
                item.productKind = resultCursor.getString(resultCursor.getColumnIndex("pin_product_kind"));
                item.unitAmount = resultCursor.getString(resultCursor.getColumnIndex("unit_amount"));
                item.count = resultCursor.getString(resultCursor.getColumnIndex("count"));
                item.pin = resultCursor.getString(resultCursor.getColumnIndex("pin"));
                item.serial = resultCursor.getString(resultCursor.getColumnIndex("serial"));
                item.date = resultCursor.getString(resultCursor.getColumnIndex("date"));
                // isOffline is true only when the stored text is exactly "1".
                item.isOffline = (resultCursor.getString(resultCursor.getColumnIndex("isOffline")).equals("1")) ? true : false;
                item.mode = filterMode;
                adapter.add(item);
            }
            resultCursor.close();
            adapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED)
                Log.i("LOG", "Exception in antivirus list is:", e);
            else
                Log.i("LOG", "Access Was Denied By User");
        }
    }
}

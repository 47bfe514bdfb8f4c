/*
 * Lists every row of the topup table, newest id first, and lets the user pick rows and delete
 * them. Each button handler does the same steps: it builds a fresh TopUpAdapter2, clears it, sets
 * the mode string, and calls loadTopUps, which stamps that mode onto every item it reads. Deleting
 * rows reads the ids in the application-wide G.topUpList, G.pendingIds and G.completedIds lists,
 * then empties the first two. G.isSyncing is also switched by the mark, unmark and delete
 * handlers.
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
import com.brineno.app.charge.adapter.TopUpAdapter2;
import com.brineno.app.charge.model.TopUpItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class ListTopUpActivity extends BaseActivity implements View.OnClickListener
{

    /**
     * Each handler replaces this with a new adapter and clears it before reloading, so rows are
     * never appended twice.
     */
    ArrayAdapter<TopUpItem> adapter;
    ArrayList<TopUpItem> items = new ArrayList<>();
    ListView listView;
    TextView emptyText;
    Vibrator vibrator;
    /**
     * Set to "1" by the trash icon, "2" by mark all, "3" by unmark all and "0" by back. loadTopUps
     * copies it onto every item, so all rows show the same mode.
     */
    String mode = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_top_up);
        setupActionBar();

        // Gives the 30 ms vibration that runs on every click in this screen.
        vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
        logoText.setText(G.resources.getString(R.string.charge_topup_report));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        trashIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        listView = findViewById(R.id.ListView);
        emptyText = findViewById(R.id.txtNoList);
        // Masking keeps only the size class. Large screens take the text_button_big dimension in
        // pixels, and anything bigger gets 32 (scaled sp units). Normal and small screens keep the
        // size set in the layout.
        final int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.resources.getDimension(R.dimen.text_button_big));
        }
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            emptyText.setTextSize(32);
        }
        // Cleared right away so the first loadTopUps starts from an empty adapter.
        adapter = new TopUpAdapter2(items);
        listView.setAdapter(adapter);
        adapter.clear();

        // Reloads the list in mode "1" and switches the toolbar to the trash bar only when at
        // least one row exists. With an empty table only the icon background changes.
        trashIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                adapter = new TopUpAdapter2(items);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "1";
                loadTopUps();
                if (adapter.getCount() > 0)
                {
                    vibrator.vibrate(30L);
                    logoLayout.setVisibility(View.GONE);
                    trashLayout.setVisibility(View.VISIBLE);
                    // Width 0 with weight 0.5 lets the moved views share the trash bar by weight
                    // instead of by their own width.
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                    buttonParams.setMargins(10, 0, 0, 0);
                    // On screens larger than normal, the mark, delete and back views move into
                    // trashLayout. Each must first be removed from its current parent, because
                    // addView throws IllegalStateException for a view that already has a parent.
                    if (screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL)
                    {
                        ((LinearLayout) markLayout.getParent()).removeView(markLayout);
                        trashLayout.addView(markLayout, buttonParams);
                        ((LinearLayout) deleteText.getParent()).removeView(deleteText);
                        trashLayout.addView(deleteText, buttonParams);
                        ((LinearLayout) backText.getParent()).removeView(backText);
                        trashLayout.addView(backText, buttonParams);
                    }
                }
                // Resource id 0 clears the background. The back and delete handlers put the
                // selector back.
                trashIcon.setBackgroundResource(0);
            }
        });

        // Reloads in mode "2" and swaps the mark and unmark buttons so only unmark shows.
        markAllText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30L);
                adapter = new TopUpAdapter2(items);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "2";
                markAllText.setVisibility(View.GONE);
                unmarkAllText.setVisibility(View.VISIBLE);
                G.isSyncing = false;
                loadTopUps();
            }
        });

        // Reverse of mark all: reloads in mode "3" and shows the mark button again.
        unmarkAllText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30L);
                adapter = new TopUpAdapter2(items);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "3";
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                G.isSyncing = false;
                loadTopUps();
            }
        });

        // With nothing in G.topUpList, this keeps mode "1", shows a toast and keeps the trash bar.
        // Otherwise it sets mode "0" and restores the normal toolbar before deleting.
        deleteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30L);
                if (G.topUpList.isEmpty())
                {
                    markAllText.setVisibility(View.VISIBLE);
                    unmarkAllText.setVisibility(View.GONE);
                    mode = "1";
                    Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
                }
                else
                {
                    mode = "0";
                    logoLayout.setVisibility(View.VISIBLE);
                    trashLayout.setVisibility(View.GONE);
                    markAllText.setVisibility(View.VISIBLE);
                    unmarkAllText.setVisibility(View.GONE);
                    trashIcon.setBackgroundResource(R.drawable.selector);
                }
                if (mode.equals("2") && G.completedIds.size() == G.topUpList.size())
                {
                    adapter.clear();
                    logoLayout.setVisibility(View.VISIBLE);
                    trashLayout.setVisibility(View.GONE);
                    for (int i = 0; i < G.completedIds.size(); i++)
                    {
                        try
                        {
                            // Deletes each id in G.completedIds. A failed statement is logged and
                            // the loop goes on to the next id.
                            G.database.execSQL("DELETE FROM topup WHERE id=" + String.valueOf(G.completedIds.get(i)));

                        }
                        catch (Exception e)
                        {
                            Log.i("LOG", "problem in updating table in topup: ", e);
                        }
                    }
                }
                else
                {
                    // Keeps mode "3" or "1" and resets any other value to "0".
                    if (!mode.equals("3") && !mode.equals("1"))
                    {
                        mode = "0";
                    }
                    for (int i = 0; i < G.topUpList.size(); i++)
                    {
                        try
                        {
                            // Item i of G.topUpList is paired with id i of G.pendingIds. A failed
                            // delete is logged, and the item is still removed from the adapter.
                            G.database.execSQL("DELETE FROM topup WHERE id=" + String.valueOf(G.pendingIds.get(i)));


                        }
                        catch (Exception e)
                        {
                            Log.i("LOG", "problem in updating table in topup: ", e);
                        }
                        adapter.remove(G.topUpList.get(i));
                    }
                    G.isSyncing = true;
                    // Passing a list to its own removeAll empties it, so both selection lists
                    // start over after a delete.
                    G.topUpList.removeAll(G.topUpList);
                    G.pendingIds.removeAll(G.pendingIds);
                    // A new adapter is built so the reload below starts empty again.
                    adapter = new TopUpAdapter2(items);
                    listView.setAdapter(adapter);
                    adapter.clear();

                }

                // If nothing is left after the reload, the trash bar and icon are hidden and the
                // empty-list text is shown.
                loadTopUps();
                if (adapter.getCount() == 0)
                {
                    trashLayout.setVisibility(View.GONE);
                    trashIcon.setVisibility(View.GONE);
                    logoLayout.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.VISIBLE);
                }

            }
        });


        // Leaves selection mode: mode "0", normal toolbar, mark button shown, selector background
        // restored, and the list reloaded.
        backText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                vibrator.vibrate(30L);
                adapter = new TopUpAdapter2(items);
                listView.setAdapter(adapter);
                adapter.clear();
                mode = "0";
                logoLayout.setVisibility(View.VISIBLE);
                trashLayout.setVisibility(View.GONE);
                markAllText.setVisibility(View.VISIBLE);
                unmarkAllText.setVisibility(View.GONE);
                trashIcon.setBackgroundResource(R.drawable.selector);
                loadTopUps();
            }
        });

        // If the first load finds no rows, the trash icon is hidden, so selection mode can't be
        // entered on an empty table.
        loadTopUps();

        if (adapter.getCount() == 0)
        {
            trashIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one TopUpItem per topup row, in descending id order. It never clears the adapter, so
     * callers clear it first. With no rows, the empty text and list visibility stay as they were.
     */
    private void loadTopUps()
    {
        try
        {
            String sql = "SELECT * FROM topup ORDER BY id DESC";
            Cursor cursor = G.database.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                // Runs for every row, but only the first one changes anything: the empty text
                // hides and the list shows.
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                TopUpItem item = new TopUpItem();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.status = cursor.getString(cursor.getColumnIndex("status"));
                item.tranId = cursor.getString(cursor.getColumnIndex("tran_id"));
                item.operator = cursor.getString(cursor.getColumnIndex("operator"));
                item.amount = cursor.getString(cursor.getColumnIndex("amount"));
                item.cellPhone = cursor.getString(cursor.getColumnIndex("cell_phone"));
                item.date = cursor.getString(cursor.getColumnIndex("date"));
                // Offline only when the column's text is exactly "1". Any other text counts as
                // online.
                item.isOffline = cursor.getString(cursor.getColumnIndex("isOffline")).equals("1");
                item.mode = mode;
                adapter.add(item);
            }
            cursor.close();
            adapter.notifyDataSetChanged();

        }
        catch (Exception e)
        {
            // Any failure is only logged when write-external-storage permission is granted.
            // Without it, the empty-list text shows the access-denied message instead.
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                Log.i("LOG", "Exception in topup list is:", e);
            }
            else
            {
                Log.i("LOG", "Access Was Denied By User");
                emptyText.setText(G.resources.getString(R.string.access_denied_by_user));
            }
        }
    }

    /**
     * Handles clicks on logoLayout. It vibrates for any view but finishes the activity only when
     * the view's id is R.id.actionbarLogo.
     */
    @Override
    public void onClick(View view)
    {
        vibrator.vibrate(30L);
        if (view.getId() == R.id.actionbarLogo)
        {
            ListTopUpActivity.this.finish();
        }
    }

}

/*
 * Lists the saved gift cards, rows of the local pin table whose pin_product_kind starts with "GC",
 * newest id first, and lets the user pick and delete them. onCreate wires the action-bar controls
 * from BaseActivity, and nearly every handler rebuilds a PinAdapter2 over cards, clears it, sets
 * filter and calls loadCards(). loadCards() re-reads the matching rows and tags each PinItem with
 * the filter through its mode field. The delete handler reads and empties G.pinList and
 * G.pendingIds, compares G.completedIds, and sets G.isSyncing, which mark all and unmark all reset
 * to false.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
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
import com.brineno.app.charge.adapter.PinAdapter2;
import com.brineno.app.charge.model.PinItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class ListGiftCardActivity extends BaseActivity {
	ListView listView;
	TextView emptyText;
	/**
	 * Replaced by most handlers; since loadCards() only appends, each new adapter is cleared
	 * before reloading.
	 */
	ArrayAdapter<PinItem> adapter;
	ArrayList<PinItem> cards = new ArrayList<PinItem>();
	/**
	 * Copied into each PinItem's mode: "0" normally, "1" in delete mode or after deleting with
	 * nothing picked, "2" after mark all, "3" after unmark all.
	 */
	String filter="0";
	Vibrator vibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_pin);
		setupActionBar();
		// Each press gives a 30 ms pulse through this service.
		vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		logoText.setText(G.resources.getString(R.string.gift_card_report));
		drawerIcon.setVisibility(View.GONE);
		backIcon.setVisibility(View.VISIBLE);
		trashIcon.setVisibility(View.VISIBLE);
		// The logo closes the screen directly, with no id check.
		logoLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				vibrator.vibrate(30);
				finish();
			}
		});
		listView = (ListView)findViewById(R.id.ListView);
		emptyText = (TextView)findViewById(R.id.txtNoList);
		// screen size bucket; 3 and above are large screens
		final int screenLayout = G.appContext.getResources().getConfiguration().screenLayout & 0x0f;
		// Per Android's size constants, 3 is large and gets the dimension in raw pixels, 4 is
		// xlarge and gets 32 sp; smaller buckets keep the layout size.
		if(screenLayout == 3)
			emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.resources.getDimension(R.dimen.text_button_big));
		else if(screenLayout > 3)
			emptyText.setTextSize(32);
	
		adapter = new PinAdapter2(cards);
		listView.setAdapter(adapter);	
		adapter.clear();

		// Enters delete mode with filter "1"; the trash bar opens only if the reload found cards,
		// but the icon background is dropped either way.
		trashIcon.setOnClickListener(new View.OnClickListener() {
						
			@Override
			public void onClick(View arg0) {
				adapter = new PinAdapter2(cards);
				listView.setAdapter(adapter);	
				adapter.clear();	
				filter = "1";
				loadCards();
				if(adapter.getCount()>0) {	
					vibrator.vibrate(30);
					logoLayout.setVisibility(View.GONE);
					trashLayout.setVisibility(View.VISIBLE);
					// Zero width with weight 0.5 splits the bar by weight; each moved control gets
					// a 10 px left margin.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 0.5);
					layoutParams.setMargins(10, 0, 0, 0);
					// on larger screens the delete-mode actions are moved into the trash bar
					if (screenLayout > 2) {					
						((LinearLayout) markLayout.getParent()).removeView(markLayout);
						// The removeView just above is required because a view that still has a
						// parent cannot be added again; addView would throw IllegalStateException.
						trashLayout.addView(markLayout, layoutParams);
						((LinearLayout) deleteText.getParent()).removeView(deleteText);
						trashLayout.addView(deleteText, layoutParams);
						((LinearLayout) backText.getParent()).removeView(backText);
						trashLayout.addView(backText, layoutParams);	
					}
				}
				
				trashIcon.setBackgroundResource(0);				
			}
		});
		// Sets filter "2", swaps to the unmark button and reloads so every shown card carries the
		// new mode.
		markAllText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				vibrator.vibrate(30);
				adapter = new PinAdapter2(cards);
				listView.setAdapter(adapter);	
				adapter.clear();
				filter = "2";
				markAllText.setVisibility(View.GONE);
				unmarkAllText.setVisibility(View.VISIBLE);
				G.isSyncing = false;
				loadCards();
			}
		});
		// Same steps as mark all, with filter "3" and the buttons swapped back.
		unmarkAllText.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				vibrator.vibrate(30);
				adapter = new PinAdapter2(cards);
				listView.setAdapter(adapter);	
				adapter.clear();
				filter = "3";
				markAllText.setVisibility(View.VISIBLE);
				unmarkAllText.setVisibility(View.GONE);
				G.isSyncing = false;
				loadCards();
			}
		});
		deleteText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {	
				vibrator.vibrate(30);
				// G.pinList holds the selected cards on this screen. If it is empty, the screen
				// stays in selection mode and shows a long toast (duration 1 is LENGTH_LONG).
				if(G.pinList.isEmpty()) {
					markAllText.setVisibility(View.VISIBLE);
					unmarkAllText.setVisibility(View.GONE);
					filter = "1";
					Toast.makeText(G.currentActivity,getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
				} else {	
					filter = "0";
					logoLayout.setVisibility(View.VISIBLE);
					trashLayout.setVisibility(View.GONE);
					markAllText.setVisibility(View.VISIBLE);
					unmarkAllText.setVisibility(View.GONE);
					trashIcon.setBackgroundResource(R.drawable.selector);
				}
				
				// This branch deletes by G.completedIds and only clears the adapter; it needs
				// filter "2" and as many completed ids as picked cards.
				if (filter.equals("2") && G.completedIds.size()==G.pinList.size()) {
					adapter.clear();
					logoLayout.setVisibility(View.VISIBLE);
					trashLayout.setVisibility(View.GONE);
					for (int i = 0 ; i < G.completedIds.size() ; i++ ) {
						try{
							// The GC prefix condition keeps the delete to gift-card rows, so a pin
							// row of another kind with that id is untouched.
							G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'GC%' AND id=" + String.valueOf(G.completedIds.get(i)));
						}catch(Exception e){G.logDebug("problem in updating table in gift card: " + e.getMessage());}
					}
				} else {
					if (!filter.equals("3") && !filter.equals("1"))
						filter = "0";
					// The i-th card pairs with the i-th pending id; a failed delete, including an
					// index past the end of pendingIds, is logged and the card is still removed
					// from the adapter.
					for (int i = 0 ; i < G.pinList.size() ; i++ ) {
						try{
							G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'GC%' AND id=" + String.valueOf(G.pendingIds.get(i)));
						}catch(Exception e){ Log.i("LOG", "problem in updating table in gift card: ",e);}
						adapter.remove(G.pinList.get(i));
					}
					// Both shared lists are emptied so the next selection starts from nothing.
					G.isSyncing = true;
					G.pinList.removeAll(G.pinList);
					G.pendingIds.removeAll(G.pendingIds);
					adapter = new PinAdapter2(cards);
					listView.setAdapter(adapter);	
					adapter.clear();
				}	
				loadCards();
				// With no cards left, the trash controls go away and the empty message shows.
				if(adapter.getCount() == 0) {
					trashLayout.setVisibility(View.GONE);
					trashIcon.setVisibility(View.GONE);
					logoLayout.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.VISIBLE);
				}
			}
		});
		// Leaves delete mode with filter "0"; controls already moved into trashLayout stay there.
		backText.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				vibrator.vibrate(30);
				adapter = new PinAdapter2(cards);
				listView.setAdapter(adapter);	
				adapter.clear();
				filter = "0";
				logoLayout.setVisibility(View.VISIBLE);
				trashLayout.setVisibility(View.GONE);
				markAllText.setVisibility(View.VISIBLE);
				unmarkAllText.setVisibility(View.GONE);
				trashIcon.setBackgroundResource(R.drawable.selector);
				loadCards();
		}});
		loadCards();
		
		// The trash icon stays only when the first load found cards.
		if(adapter.getCount() == 0)
			   trashIcon.setVisibility(View.GONE);
	}
	
	
	/**
	 * Appends one PinItem per matching row to the current adapter; zero rows leave emptyText and
	 * listView as they were.
	 */
	private void loadCards() {
		Cursor cursor;
		PinItem item;
		try {
			// SQLite's LIKE ignores ASCII case, so kinds starting with "gc" match as well.
			cursor = G.database.rawQuery("SELECT * FROM pin WHERE pin_product_kind LIKE 'GC%' ORDER BY id DESC",null);
			while (cursor.moveToNext()) {
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				item = new PinItem();
				item.id = cursor.getInt(cursor.getColumnIndex("id"));
				item.status = cursor.getString(cursor.getColumnIndex("status"));
				item.tranId = cursor.getString(cursor.getColumnIndex("tran_id"));
				item.productName = cursor.getString(cursor.getColumnIndex("pin_product_name"));
				item.productKind = cursor.getString(cursor.getColumnIndex("pin_product_kind"));
				item.unitAmount = cursor.getString(cursor.getColumnIndex("unit_amount"));
				item.count = cursor.getString(cursor.getColumnIndex("count"));
				item.pin = cursor.getString(cursor.getColumnIndex("pin"));
				item.serial = cursor.getString(cursor.getColumnIndex("serial"));
				item.date = cursor.getString(cursor.getColumnIndex("date"));
				// Only the text "1" counts as offline.
				item.isOffline = cursor.getString(cursor.getColumnIndex("isOffline")).equals("1");
				item.mode = filter;
				adapter.add(item);
			}
			cursor.close();
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			// On any failure cards added so far stay listed; the message only changes when the
			// storage permission is missing.
			if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				Log.i("LOG", "Exception in gift card list is:", e);
			else {
				Log.i("LOG", "Access Was Denied By User");
				emptyText.setText(G.resources.getString(R.string.access_denied_by_user));
			}
		}
	}
}

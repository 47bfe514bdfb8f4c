/*
 * Lists the pin table rows whose pin_product_kind starts with "CC", newest first, and lets the
 * user select and delete them. Each control swaps in a fresh PinAdapter3 over the shared items
 * list, sets the mode string and calls loadPins, which stamps every PinItem with that mode so the
 * rows redraw for the chosen display. Deletion reads the selection from G.pinList and the ids from
 * G.pendingIds, removes those rows from the table and adapter, then empties both lists. After each
 * delete, the row count decides whether the empty-list text and trash icon show.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.PinAdapter3;
import com.brineno.app.charge.model.PinItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class ListPinActivity extends BaseActivity implements OnClickListener {
	
	ListView listView;
	TextView noListText;
	ArrayAdapter<PinItem> adapter;
	Vibrator vibrator;
	/**
	 * Shared by every PinAdapter3 built here; each rebuild clears it through the adapter before
	 * loadPins fills it.
	 */
	ArrayList<PinItem> items = new ArrayList<PinItem>();
	// "0" normal list, "1" selection, "2" all selected, "3" none selected
	String mode="0";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_pin);
		setupActionBar();
		
		// Source of the 30 ms vibration that each handler gives as tap feedback.
		vibrator=(Vibrator)G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
		
    	drawerIcon.setVisibility(View.GONE);
    	backIcon.setVisibility(View.VISIBLE);
		trashIcon.setVisibility(View.VISIBLE);
    	logoText.setText(G.resources.getString(R.string.charge_pin_report));
    	
    	logoLayout.setOnClickListener(this);
		
		listView=(ListView)findViewById(R.id.ListView);
		noListText=(TextView)findViewById(R.id.txtNoList);
		
		// Only the size bits survive the mask. Large screens use text_button_big in pixels,
		// extra-large ones 32 scaled pixels, and other sizes keep the layout's text size.
		int screenSize = G.appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) 
        	noListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, G.resources.getDimension(R.dimen.text_button_big));
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE) 
        	noListText.setTextSize(32);		

		// Emptied straight away so loadPins below starts with no rows.
		adapter=new PinAdapter3(items);	
		listView.setAdapter(adapter);
		adapter.clear();
		
		//OnClickListeners
		trashIcon.setOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View view) {
				// The adapter is rebuilt and emptied before mode becomes "1", so every reloaded
				// PinItem carries the selection mode instead of the old one.
				adapter=new PinAdapter3(items);
				listView.setAdapter(adapter);
				adapter.clear();
				mode="1";
				loadPins();
				// With no pin rows, the trash tap does not enter selection mode; only the icon
				// background is cleared.
				if(adapter.getCount()>0) 
				{
					vibrator.vibrate(30);
					BaseActivity.logoLayout.setVisibility(View.GONE);
					trashLayout.setVisibility(View.VISIBLE);
					// on larger screens the selection controls move into the action bar layout
					if(screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL)
		                {
			                // A view can have only one parent, so each control is removed from its
			                // current layout before it is added to trashLayout. This also works on
			                // a second tap, when the parent already is trashLayout.
			                LayoutParams textPrms = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT,0.5f);
			                textPrms.setMargins(10, 0, 0, 0);
		                   	((LinearLayout)markLayout.getParent()).removeView(markLayout);
		                   	trashLayout.addView(markLayout,textPrms);
		                   
		                   	((LinearLayout)deleteText.getParent()).removeView(deleteText);
		                   	trashLayout.addView(deleteText,textPrms);
		                   	
		                   	((LinearLayout)backText.getParent()).removeView(backText);
		                   	trashLayout.addView(backText,textPrms);
		                }
				}
				// Background id 0 clears it until the back or delete handler sets the selector
				// drawable again.
				trashIcon.setBackgroundResource(0);
			 }
		});
		// selects all pins
		 markAllText.setOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 vibrator.vibrate(30);
				 // Rebuilds the list with mode "2" so each row is drawn as selected; G.isSyncing
				 // is set false before this reload and true again only after a delete.
				 adapter=new PinAdapter3(items);
				 listView.setAdapter(adapter);
				 adapter.clear();
				 mode="2";
				 markAllText.setVisibility(View.GONE);
				 unmarkAllText.setVisibility(View.VISIBLE);
					G.isSyncing = false;
					loadPins();
			 }
		});
		// deselects all pins
		 unmarkAllText.setOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 vibrator.vibrate(30);
				 // Same as select-all but with mode "3"; swapping the two texts keeps exactly one
				 // of them visible.
				 adapter=new PinAdapter3(items);
				 listView.setAdapter(adapter);
				 adapter.clear();
				 mode="3";
				 markAllText.setVisibility(View.VISIBLE);
				 unmarkAllText.setVisibility(View.GONE);
					G.isSyncing = false;
					loadPins();
			 }
		});
		// deletes the selected items
		 deleteText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				vibrator.vibrate(30);
				// G.pinList holds the selection on this screen. An empty selection stays in mode
				// "1" and asks for at least one item instead of deleting.
				if(G.pinList.isEmpty())
				{
					markAllText.setVisibility(View.VISIBLE);
					unmarkAllText.setVisibility(View.GONE);
					mode="1";
					Toast.makeText(G.currentActivity, getString(R.string.at_least_once), Toast.LENGTH_LONG).show();
				}
				else
				{
					// A non-empty selection closes selection mode first: title bar back, trash
					// layout hidden, selector restored.
					mode="0";
					logoLayout.setVisibility(View.VISIBLE);
					trashLayout.setVisibility(View.GONE);
					markAllText.setVisibility(View.VISIBLE);
					unmarkAllText.setVisibility(View.GONE);
					trashIcon.setBackgroundResource(R.drawable.selector);
				}					
				if (mode.equals("2") && (G.completedIds.size() == G.pinList.size())) {
					adapter.clear();
					logoLayout.setVisibility(View.VISIBLE);
					trashLayout.setVisibility(View.GONE);
					for (int i = 0; i < G.completedIds.size(); i++) {
						try {
							G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'CC%' AND id=" + String.valueOf(G.completedIds.get(i)));
						} catch (Exception e) {
							Log.i("LOG","problem in updating table in pin: ", e);
						}
					}
				} else {
					if (!mode.equals("3") && !mode.equals("1"))
						mode = "0";
					// Relies on G.pendingIds holding the id for each entry of G.pinList at the
					// same index. A failed delete is only logged, and the entry is still removed
					// from the adapter.
					for (int i = 0; i < G.pinList.size(); i++) {
						try {
							// The LIKE 'CC%' condition keeps deletes to the same rows loadPins
							// lists; a pin row whose kind lacks the "CC" prefix is untouched even
							// if its id is in G.pendingIds.
							G.database.execSQL("DELETE FROM pin WHERE pin_product_kind LIKE 'CC%' AND id="+ String.valueOf(G.pendingIds.get(i)));
						} catch (Exception e) {
							Log.i("LOG","problem in updating table in pin: ", e);
						}
						adapter.remove(G.pinList.get(i));
					}

					G.isSyncing = true;
					// Calling removeAll with the list itself as argument empties it, leaving no
					// stale selection for the next delete.
					G.pinList.removeAll(G.pinList);
					G.pendingIds.removeAll(G.pendingIds);
					adapter = new PinAdapter3(items);
					listView.setAdapter(adapter);
					adapter.clear();
				}	
				// After the deletes the list is reloaded; an empty result hides the trash controls
				// and shows the empty-list text.
				loadPins();
				if(adapter.getCount()==0)
				{
					trashLayout.setVisibility(View.GONE);
					trashIcon.setVisibility(View.GONE);
					logoLayout.setVisibility(View.VISIBLE);
					noListText.setVisibility(View.VISIBLE);
				}
			}
		}); 	
		// leaves selection mode
		backText.setOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View view) {
				vibrator.vibrate(30);
				// Leaves selection mode: mode "0", title bar back, and a reload so no row keeps
				// its selection state.
				adapter=new PinAdapter3(items);
				listView.setAdapter(adapter);
				adapter.clear();
				mode="0";
				logoLayout.setVisibility(View.VISIBLE);
				trashLayout.setVisibility(View.GONE);
				markAllText.setVisibility(View.VISIBLE);
				unmarkAllText.setVisibility(View.GONE);
				trashIcon.setBackgroundResource(R.drawable.selector);
				loadPins();
			 }
		 });
		
		// First load in normal mode; the trash icon is hidden when no matching pin rows exist.
		loadPins();	
		 if(adapter.getCount()==0)
	        	trashIcon.setVisibility(View.GONE);
	}
	
	/**
	 * Appends a PinItem for each pin row whose pin_product_kind begins with "CC", in descending id
	 * order, then notifies the adapter once. For example, a kind of "CC20" is listed and "AB20" is
	 * not. The empty-list text is hidden only once a row is read, so with no matches it keeps its
	 * earlier visibility. isOffline is true only when the column holds "1".
	 */
	private void loadPins() {
		try{
			Cursor cursor = G.database.rawQuery("SELECT * FROM pin WHERE pin_product_kind LIKE 'CC%' ORDER BY id DESC",null);
	   		while(cursor.moveToNext())
	   		{
	   			noListText.setVisibility(View.GONE);
	   			listView.setVisibility(View.VISIBLE);
	   			PinItem item=new PinItem();
	   			item.id = cursor.getInt(cursor.getColumnIndex("id"));
		   		item.status=cursor.getString(cursor.getColumnIndex("status"));
		   	    item.tranId=cursor.getString(cursor.getColumnIndex("tran_id"));
				item.productKind=cursor.getString(cursor.getColumnIndex("pin_product_kind"));
				item.productName=cursor.getString(cursor.getColumnIndex("pin_product_name"));
				item.unitAmount=cursor.getString(cursor.getColumnIndex("unit_amount"));
			    item.count=cursor.getString(cursor.getColumnIndex("count"));
				item.pin=cursor.getString(cursor.getColumnIndex("pin"));
				item.serial=cursor.getString(cursor.getColumnIndex("serial"));
				item.date=cursor.getString(cursor.getColumnIndex("date"));
				item.isOffline=cursor.getString(cursor.getColumnIndex("isOffline")).equals("1");
				item.mode=mode;
	   			adapter.add(item);
	   		}
	   		cursor.close();
	   		adapter.notifyDataSetChanged();
		}
	   	catch(Exception e){
	   		// Failures are split by the storage-write permission: if it is granted the exception
	   		// is only logged, and if it is denied the empty-list text is replaced with the
	   		// access-denied message.
	   		if(G.appContext.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
	   			Log.i("LOG", "Exception in pin list is:", e);
	   		else
	   		{
	   			Log.i("LOG", "Access Was Denied By User");
	   			noListText.setText(G.resources.getString(R.string.access_denied_by_user));
	   		}
	   	}
	}
	
	/**
	 * Only the action bar logoLayout is handled here, and it closes the activity.
	 */
	@Override
	public void onClick(View v) {
		// Vibrates before the id switch, so even views that fall to default give feedback.
		vibrator.vibrate(30);
		switch (v.getId()) {
			case R.id.actionbarLogo:
				finish();
				break;
			default: break;
		}
	}
}

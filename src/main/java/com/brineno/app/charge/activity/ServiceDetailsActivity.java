/*
 * Lists an operator's services from a JSON object passed in the "values" extra, in one of two
 * modes. If activityName is "dialog", the activity finishes itself and shows the list in a dialog
 * attached to G.currentActivity. Otherwise the list appears in its own layout with a back action.
 * In both modes onCreate ends with loadServices, which turns each key/value pair into a
 * ServiceItem. One fixed key is the exception: it becomes a collapsible guide header that renders
 * its value as HTML in a WebView. The operator name (mci, mtn, rtl) selects the header colours and
 * borders.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.ServiceAdapter;
import com.brineno.app.charge.activity.BaseActivity;
import com.brineno.app.charge.item.ServiceItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ServiceDetailsActivity extends BaseActivity {

	// Set in either branch of onCreate before loadServices binds the adapter to it.
	ListView servicesList;
	// Backing list shared with ServiceAdapter; loadServices fills it, and notifyDataSetChanged
	// redraws the rows.
	ArrayList<ServiceItem> services = new ArrayList<ServiceItem>();
	public Dialog insertNumberDialog;
	public ArrayAdapter adapter;

	WebView guideWebView;
	LinearLayout guideLayout, titleLayout;
	TextView headerText;
	String guideHtml;

	String operatorName = "", valuesJson = "", title = "";

	@Override
	protected void onResume() {
		G.currentActivity = this;

		super.onResume();

		// The adapter exists only after loadServices has run; here rows are refreshed whenever the
		// activity returns to the foreground.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			operatorName = extras.getString("operatorName");
			String activityName = extras.getString("activityName");
			valuesJson = extras.getString("values");
			title = extras.getString("title");

			// onCreate runs before this activity's onResume, so G.currentActivity still refers to
			// the previous activity, and the dialog attaches there and outlives this finished one.
			if(activityName != null && activityName.equals("dialog")) {
				ServiceDetailsActivity.this.finish();

				insertNumberDialog = new Dialog(G.currentActivity);
				insertNumberDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				insertNumberDialog.setCancelable(true);
				insertNumberDialog.setCanceledOnTouchOutside(true);
				insertNumberDialog.setContentView(R.layout.dialog_insert_number);
				insertNumberDialog.show();

				servicesList = (ListView) insertNumberDialog.findViewById(R.id.lstServices);
				ScrollView scrollView = (ScrollView) insertNumberDialog.findViewById(R.id.scrollDialog);
				LinearLayout layoutListView = (LinearLayout) insertNumberDialog.findViewById(R.id.layoutListView);

				TextView headLineTxt = (TextView)insertNumberDialog.findViewById(R.id.txtFillBlank);

				scrollView.setVisibility(View.GONE);
				layoutListView.setVisibility(View.VISIBLE);

				headLineTxt.setText(title);

				// Any other operator name keeps the default header background.
				switch (operatorName) {
					case "mci":
						headLineTxt.setBackgroundColor(G.resources.getColor(R.color.charge_mci_default));
						break;

					case "mtn":
						headLineTxt.setBackgroundColor(G.resources.getColor(R.color.charge_mtn_default));
						break;

					case "rtl":
						headLineTxt.setBackgroundColor(G.resources.getColor(R.color.charge_rtl_default));
						break;
				}
			}else {
				// The header views used below (logoText, drawerIcon, backIcon, logoLayout) are
				// used only after setupActionBar has run.
				setContentView(R.layout.activity_operators_services);
				setupActionBar();

				servicesList = (ListView) findViewById(R.id.lstServices);

				logoText.setText(title);
				drawerIcon.setVisibility(View.GONE);
				backIcon.setVisibility(View.VISIBLE);

				// Tapping the logo vibrates for 30 ms and closes the screen, acting as a back
				// button.
				logoLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						((android.os.Vibrator)G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30l);
						ServiceDetailsActivity.this.finish();
					}
				});
			}
		}else{
			Log.i("LOG", "extras is null");
		}

		// If values is empty or not a JSON object, parsing throws inside loadServices's try and no
		// items are added.
		loadServices();
	}

	// Walks the keys of valuesJson, diverting the guide key into a list header and adding every
	// other pair as a service; the adapter is bound even if parsing stops partway.
	public void loadServices() {
		adapter = new ServiceAdapter(services);

		try {
			Log.i("LOG", "value is: " + valuesJson);

			final JSONObject json = new JSONObject(valuesJson);
			for (int i = 0; i < json.length(); i++) {
				// The key is compared with a fixed string; a match makes that entry the guide
				// rather than a service.
				boolean isGuide = json.names().getString(i).equals("\u0631\u0627\u0647\u0646\u0645\u0627");
				// A value starting with "*" or "#" is flagged as a USSD code; for example, a value
				// "*140#" sets isPrefix and thus isUssdCode.
				boolean isPrefix = json.get(json.names().getString(i)).toString().startsWith("*");
				boolean isPostfix = (json.get(json.names().getString(i)).toString().startsWith("#"));
				ServiceItem service = new ServiceItem();

				if(isGuide) {
					// Each guide key adds one header view above the list rows.
					View header = getLayoutInflater().inflate(R.layout.operator_services_header, null);
					servicesList.addHeaderView(header);

					guideWebView = (WebView) header.findViewById(R.id.webViewGuide);
					titleLayout = (LinearLayout) header.findViewById(R.id.layoutTitle);
					guideLayout = (LinearLayout) header.findViewById(R.id.layoutGuide);
					headerText = (TextView)header.findViewById(R.id.txtHeader);

					Drawable collapseBackground = null, expandBackground = null;
					switch (operatorName) {
						case "mci":
							collapseBackground = G.resources.getDrawable(R.drawable.button_mci_collapse_border);
							expandBackground = G.resources.getDrawable(R.drawable.button_mci_expand_border);
							break;

						case "mtn":
							collapseBackground = G.resources.getDrawable(R.drawable.button_mtn_collapse_border);
							expandBackground = G.resources.getDrawable(R.drawable.button_mtn_expand_border);
							break;

						case "rtl":
							collapseBackground = G.resources.getDrawable(R.drawable.button_rtl_collapse_border);
							expandBackground = G.resources.getDrawable(R.drawable.button_rtl_expand_border);
							break;
					}

					// setBackground exists only from API 16; older devices use the deprecated
					// setBackgroundDrawable.
					int version = android.os.Build.VERSION.SDK_INT;
					if (version < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						titleLayout.setBackgroundDrawable(collapseBackground);
					} else {
						titleLayout.setBackground(collapseBackground);
					}

					headerText.setText(json.names().getString(i));

					final Drawable finalCollapseBackground = collapseBackground;
					final Drawable finalExpandBackground = expandBackground;
					final int index = i;
					// The WebView setup runs later, as a posted runnable; index is captured so the
					// value is looked up again when it runs.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							try {
								// The value is inserted as raw HTML inside a right-to-left,
								// justified div.
								guideHtml = "<html><body><div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000; src: url(\"font/mitra.ttf\") format(\"ttf\")'>" + json.get(json.names().getString(index)).toString() + "</div></body></html>";
							} catch (JSONException e) {
								e.printStackTrace();
								Log.i("LOG", "JSONException in services details activity load in web view");
							}

							guideWebView.setBackgroundColor(0x00000000);
							// Returning true consumes long clicks, so the WebView shows no
							// selection or context menu.
							guideWebView.setOnLongClickListener(new View.OnLongClickListener() {
								@Override
								public boolean onLongClick(View v) {
									return true;
								}
							});

							guideWebView.setWebViewClient(new WebViewClient(){
								@Override
								public boolean shouldOverrideUrlLoading(WebView view, String url) {
									// Links tapped in the guide open in an external ACTION_VIEW
									// activity instead of inside the WebView.
									if (url != null) {
										Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										view.getContext().startActivity(i);

										return true;
									}

									return false;
								}
							});

							guideWebView.loadDataWithBaseURL(null, guideHtml, "text/html", "utf-8", null);
						}
					};
					G.mainHandler.post(r);

					// The original bottom margin is read once so that collapsing can restore it;
					// expanding sets every margin to zero.
					final LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams)titleLayout.getLayoutParams());
					final int bottomMargin = layoutParams.bottomMargin;
					titleLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							((android.os.Vibrator)G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30l);

							// Toggles by current visibility; an INVISIBLE guide matches neither
							// case and is left unchanged.
							switch (guideLayout.getVisibility()) {
								case View.GONE:
									guideLayout.setVisibility(View.VISIBLE);
									layoutParams.setMargins(0, 0, 0, 0);
									titleLayout.setLayoutParams(layoutParams);
									if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
										titleLayout.setBackgroundDrawable(finalExpandBackground);
									} else {
										titleLayout.setBackground(finalExpandBackground);
									}
									break;

								case View.VISIBLE:
									guideLayout.setVisibility(View.GONE);
									layoutParams.setMargins(0, 0, 0, bottomMargin);
									titleLayout.setLayoutParams(layoutParams);
									if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
										titleLayout.setBackgroundDrawable(finalCollapseBackground);
									} else {
										titleLayout.setBackground(finalCollapseBackground);
									}
									break;
							}
						}
					});
				}else {
					// The key becomes the displayed name and the value's string form becomes the
					// code.
					service.name = json.names().getString(i);
					service.code = json.get(json.names().getString(i)).toString();
					service.operatorName = operatorName;
					service.isUssdCode = (isPrefix || isPostfix);

					services.add(service);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", " JSONException in services details activity is: " + e);
		}

		// Runs after a parse failure too, showing whatever items were added before the exception.
		servicesList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
}

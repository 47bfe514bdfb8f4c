/*
 * Sets up process-wide state when the app starts and offers static helpers that activities and
 * network callbacks share. onCreate starts crash reporting and fills the static context,
 * resources, font, preferences and inflater fields, which most helpers read, so they assume it has
 * run. When storage write permission is granted, it also creates an external folder and a local
 * SQLite database for topup, internet package, pin, bill and news records. It then reads config
 * strings and starts the network fetches. fetchProducts first fills gateway, USSD and package
 * fields from cached preferences or bundled asset JSON, then updates that cache when the server
 * answers. The other helpers convert Persian digits, format amounts, check phone numbers per
 * operator and look up MTN package id, USSD code and price.
 */
package com.brineno.app.charge;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.brineno.app.charge.network.HttpRequest;
import com.brineno.app.charge.network.ServiceCallback;
import com.brineno.app.charge.model.Bill;
import com.brineno.app.charge.model.FaqItem;
import com.brineno.app.charge.model.PinItem;
import com.brineno.app.charge.model.TopUpItem;

import ir.aftabcharge.app.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACRA, started at the top of onCreate, posts crash reports to formUri.
 */
@ReportsCrashes(formKey = "",
        formUri = "https://crashes.example/crashes/report")
public class G extends Application {
	/**
	 * A Handler built without a Looper binds to the looper of the thread that first loads G;
	 * showToast posts through it.
	 */
	public static Handler mainHandler = new Handler();
	public static Intent pendingIntent = null;
	public static int retryCount = 0;
	public static boolean isLoading = false;
	public static boolean isEnabled = true;
	public static boolean isSyncing = false;
	public static ArrayList<FaqItem> faqList = new ArrayList<FaqItem>();
	public static ArrayList<TopUpItem> topUpList = new ArrayList<TopUpItem>();
	public static ArrayList<PinItem> pinList = new ArrayList<PinItem>();
	public static ArrayList<Bill> billList = new ArrayList<Bill>();
	public static ArrayList<Integer> pendingIds = new ArrayList<Integer>();
	public static ArrayList<Integer> completedIds = new ArrayList<Integer>();
	public static Set<Integer> seenIds = new HashSet<Integer>();
	public static Set<TopUpItem> selectedTopUps = new HashSet<TopUpItem>();
	public static Set<PinItem> selectedPins = new HashSet<PinItem>();
	public static Set<Bill> selectedBills = new HashSet<Bill>();
	public static SharedPreferences sharePrefs;
	public static Context appContext;
	public static Context baseContext;
	public static int counter;
	public static Dialog progressDialog;
	public static Activity currentActivity;
	public static Resources resources;
	public static Typeface fontTypeface;
	public static SharedPreferences userPrefs;
	public static SQLiteDatabase database;
	public static String storagePath;
	public static String databaseDir;
	/**
	 * Filled by fetchProducts from the "products" object of the server response; stays null until
	 * a response parses.
	 */
	public static JSONObject products;
	public static JSONObject internetPackageProducts;
	/**
	 * Empty until fetchLastUpdate gets a "Success" reply, then holds the server value with its
	 * digits in Persian.
	 */
	public static String lastUpdate = "";
	public static JSONObject operatorServices;
	public static JSONObject mtnInternetPackages;
	public static String purchaseUrl = ""; // Dynamically generated at onCreate
											// method.
	public static boolean sharingEnabled;

	/**
	 * Fallback that loadCachedSettings uses when no "ussd" value has been cached yet.
	 */
	public static String defaultUssd = "788";
	public static String lastError;
	/**
	 * Set by loadConfigStrings to the NumericId resource with zeros prepended up to six
	 * characters.
	 */
	public static String numericId;
	public static String appName;
	public static String aboutUs;
	public static String siteUrl;
	/**
	 * A JSON array as a string, taken from the cached "payment_gateways" value or else from
	 * defaultPaymentGateways.
	 */
	public static String paymentGateways;
	public static JSONObject giftCardProducts;
	public static JSONObject antivirusProducts;
	public static String ussdCode;
	public static String defaultPaymentGateways = "[\"USSD\"]";
	/**
	 * The cached "operator_services" string, or the bundled asset's JSON when nothing is cached.
	 */
	public static String operatorServicesJson;
	/**
	 * The cached "internet_packages" string, or the bundled MTN asset JSON; the package lookup
	 * helpers parse it on each call.
	 */
	public static String internetPackagesJson;
	public static String appTitle;
	public static LayoutInflater layoutInflater;
	public static String webserviceId;
	public static Drawable actionBarBackground;
	public static boolean isReady;
	public static boolean isChecked;

	@Override
	public void onCreate() {
		super.onCreate();
		// Crash reporting starts before any other setup, so failures in the steps below can be
		// reported.
		ACRA.init(this);
		// These statics must be set before any helper runs, because most helpers read appContext
		// or resources.
		appContext = getApplicationContext();
		baseContext = getBaseContext();
		resources = getResources();
		storagePath = Environment.getExternalStorageDirectory() + "/Android/data/" + appContext.getPackageName()+"/";
		File myFile = new File(storagePath);
		// The result of mkdirs is ignored, so a folder that can't be created causes no error here.
		myFile.mkdirs();

 		databaseDir = "/databases";
		fontTypeface = Typeface.createFromAsset(G.appContext.getAssets(), "fonts/mitra.ttf");
		userPrefs = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		purchaseUrl = getString(R.string.schemaPrefix) + "://purchase/";

		// Without write permission neither the folder nor the database is set up, so database
		// stays null and users of it must check; onTerminate does.
		if (appContext.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED){

			initStorage(appContext);
			openDatabase();

		}

		if (android.os.Build.VERSION.SDK_INT > 18) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
			builder.detectFileUriExposure();
		}

		// Config strings are read before the fetches start. fetchProducts loads cached settings
		// synchronously before its request, so gateway, USSD and package fields hold values as
		// soon as onCreate returns.
		loadConfigStrings();

		fetchProducts();
		getAppVersionName();
        fetchLastUpdate();

	}

	/**
	 * Makes the "/databases" folder under storagePath if it is missing. It also replaces
	 * appContext with the given context, which openDatabase then uses.
	 */
	public static void initStorage(Context context){

		appContext = context;
		try {
				String myPath = storagePath + databaseDir;
				Log.i("LOG", "myPath is " +myPath);

				File file = new File (myPath);
				if(!file.exists())
				{
					file.mkdirs();
					Log.i("LOG","file not exist");
				}
		} catch (SQLiteException sqle) {
			// Database doesn't exist
			System.out.println("Database doesn't exist");
			Log.i("LOG","Database doesn't exist");
		}
	}

	/**
	 * openOrCreateDatabase opens "database.db" in the app's private database area, not under
	 * storagePath. Each table uses IF NOT EXISTS, so calling this again is harmless, and editing
	 * these statements won't change tables that already exist. Any exception is logged and leaves
	 * database as it was at that point.
	 */
	public static void openDatabase(){

		try{

			database = appContext.openOrCreateDatabase("database.db", Context.MODE_PRIVATE, null);

			// Amounts, phone numbers and dates are stored as TEXT. isOffline marks each record
			// separately in every purchase table.
			database.execSQL("CREATE  TABLE  IF NOT EXISTS topup (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,operator TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS internet_package (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,package_id TEXT,package_name TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS pin (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,pin_product_kind TEXT, pin_product_name TEXT, unit_amount TEXT, count TEXT, pin TEXT, serial TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS bill (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT,ref_id TEXT, tran_id TEXT,bill_type TEXT, bill_amount TEXT, bill_id TEXT, payment_id TEXT, date TEXT,isOffline BOOLEAN)");
			database.execSQL("CREATE  TABLE  IF NOT EXISTS news (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , title TEXT, content TEXT, is_read TEXT, date TEXT)");

		} catch (Exception e){
			e.printStackTrace();
			Log.i("LOG", "Access Was Denied By User In G");
		}
	}

    public void fetchLastUpdate(){
        // Without a connection no request is sent, and lastUpdate keeps its old value.
        if (G.isNetworkAvailable()){
            HashMap<String, String> requestBody = new HashMap<String, String>();
            requestBody.put("webserviceId", G.resources.getString(R.string.WebserviceID));
            new HttpRequest("https://services.example/services/v3/EasyCharge/drivingBillLastUpdate")
                    .setMethod(Request.Method.POST)
                    .setPriority((byte) 1)
                    .setParams(requestBody)
                    .send(new ServiceCallback() {
                        @Override
                        public void onResponse(JSONObject response, String stringResponse) {
                            Log.i("inquiry", "last update: " + stringResponse);
                            try {
                                JSONObject jsonResponse = new JSONObject(stringResponse);
                                // A reply with no "status" key counts as failure. If it also has
                                // no "errorMessage", getString throws, and the catch below logs
                                // it.
                                String status = jsonResponse.has("status") ? jsonResponse.getString("status") : "";
                                if (status.equals("Success")){
                                    // The digits are converted before storing, so lastUpdate is
                                    // ready to show as is.
                                    G.lastUpdate = toPersianDigits(jsonResponse.getString("lastUpdate"));
                                }else{
                                    Log.i("inquiry", "error message: " + jsonResponse.getString("errorMessage"));
                                }
                            }catch (Exception exception) {
                                Log.i("inquiry", "exception in last update inquiry: ", exception);
                            }
                        }

                        @Override
                        public void onError(int status, String message) {
                            Log.i("inquiry", "error" + "___________________________________________" + message);
                        }
                    });
        }
    }

    private void loadConfigStrings(){

		String tmpNumericId = getString(R.string.NumericId);

		// The second argument is how many zeros to add, so a resource "42" gets 6 - 2 = 4 zeros
		// and becomes "000042"; values of six or more characters stay unchanged.
		numericId = padLeft(tmpNumericId, 6 - tmpNumericId.length());
		webserviceId = getString(R.string.WebserviceID);


		// Assign constant values:
		appName = getString(R.string.Name);
		aboutUs = getString(R.string.AboutUs);
		siteUrl = getString(R.string.Url);
        // Color.parseColor throws IllegalArgumentException on a bad color string, and nothing here
        // catches it, so it would escape from onCreate.
        actionBarBackground = new ColorDrawable(Color.parseColor(getString(R.string.ActionbarColor)));
	}
	
	
	// Copy a text to clipboard
		public static void copyToClipboard(String textToCopy) {
			try {
				// From Honeycomb on, the text goes into a ClipData labelled with appName. Older
				// versions use the text-only clipboard, and any failure is only printed.
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) appContext
							.getSystemService(Context.CLIPBOARD_SERVICE);
					android.content.ClipData clip = android.content.ClipData.newPlainText(
                            appName, textToCopy);
					clipboard.setPrimaryClip(clip);
				} else {
					android.text.ClipboardManager clipboard = (android.text.ClipboardManager) appContext
							.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(textToCopy);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

    // Change English digit to Persian digit:
    public static String toPersianDigits(String persianString) {
        // Every Latin digit in the input is changed to the matching Persian digit from the table,
        // and all other characters are left alone. Null input throws at length().
        String[] persian = { "\u06f0", "\u06f1", "\u06f2", "\u06f3", "\u06f4", "\u06f5", "\u06f6", "\u06f7", "\u06f8", "\u06f9" };
        String[] english = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        String converted = persianString;

        // Each digit found is replaced everywhere in the string at once. One char is swapped for
        // one char, so the index stays valid. Example: "1031" becomes "۱03۱" at i=0, then "۱۰3۱"
        // at i=1, then "۱۰۳۱" at i=2, and at i=3 there is nothing left to change.
        for (int i = 0; i < converted.length(); i++) {

            int j = Arrays.asList(english).indexOf(converted.substring(i, i + 1));

            if (j >= 0) converted = converted.replace(english[j], persian[j]);
        }
        return converted;
    }

    // Change Persian digit to English digit:
    public static String toEnglishDigits(String persianString){
        String[] persian = { "\u06f0", "\u06f1", "\u06f2", "\u06f3", "\u06f4", "\u06f5", "\u06f6", "\u06f7", "\u06f8", "\u06f9"};
        String[] english = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        String converted = persianString;

        for (int i = 0; i < converted.length(); i++) {

            // This mirrors toPersianDigits: a Persian digit at position i is replaced everywhere
            // by its Latin digit, and the string keeps its length.
            int j = Arrays.asList(persian).indexOf(converted.substring(i, i + 1));

            if (j >= 0) converted = converted.replace(persian[j], english[j]);
        }
        return converted;
    }

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Close db upon app termination
		if (database != null) database.close();

	}

	// Convert string digit to Long.
	public static Long parseDigits(String persianString) {
		// Every non-digit is removed, then the rest is parsed, so "10,000" gives 10000. In Java
		// regex \d matches only ASCII 0-9, so Persian digits are removed too; convert them with
		// toEnglishDigits first. Null input, a string with no digits, or a value too big for a
		// long is caught and returns 0.
		Long value = 0L;
		try {
			value = Long.parseLong(persianString.replaceAll("[^\\d]", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	// Format a string to [,] format, for example: to 10000 > 10,000
	public static String formatAmount(String amount) {
		String value = "";
		try {
			// parseDigits never throws and returns 0 on bad input, so text with no digits formats
			// as "0". The grouping separator comes from the default locale.
			value = String.format("%,d", parseDigits(amount));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	// Log something to Logcat console.
	public static void logDebug(String toLog) {
        Log.i("brineNo", "\n==================\n" + toLog + "\n================");
	}

	// Show a toast message on the handler's thread.
	public static void showToast(final String toastMessage) {
		// Posting through mainHandler lets background code, such as network callbacks, show a
		// toast.
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(appContext, toastMessage, Toast.LENGTH_SHORT)
						.show();

			}
		});

	}
	
	// Check if user saved his/her info in the single time use
	public static boolean isUserInfoSaved() {
		boolean userInfoSaved = false;
		try {
			// The result is false when the key was never written, or when userPrefs is still null
			// (the NullPointerException is caught).
			userInfoSaved = userPrefs.getBoolean("isUserInfoSaved", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userInfoSaved;
	}
	
	// Set Is user info saved to true or false
		public static void setUserInfoSaved(boolean isSaved) {
			if (userPrefs != null){
				// commit writes to disk at once; when userPrefs is null the call does nothing.
				userPrefs.edit().putBoolean("isUserInfoSaved", isSaved).commit();
			}
		}

	/**
	 * finalLength is the number of zeros to prepend, not the target length: ("7", 2) gives "007".
	 * Zero or a negative count returns the input unchanged.
	 */
	public static String padLeft(String inputString, int finalLength) {
		String padded = inputString;

		for (int i = 0; i < finalLength; i++) {
			padded = "0" + padded;
		}

		return padded;
	}

	public static boolean isPackageInstalled(String packagename) {
		PackageManager pm = appContext.getPackageManager();
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for a package that isn't installed, and
			// that exception is the only thing that tells the two cases apart.
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

    // Get currently active products from server
    public static void fetchProducts() {
        logDebug("checking for products");
        sharePrefs =
           appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
        // Cached or default values are loaded first, so the fields can be used while the request
        // is pending or if it fails.
        loadCachedSettings();
        HashMap<String, String> requestBody = new HashMap<String, String>();
        requestBody.put("webserviceId", resources.getString(R.string.WebserviceID));
        new HttpRequest("https://services.example/services/v3/EasyCharge/applicationInitializeData")
               .setMethod(Request.Method.POST)
               .setTimeout(30)
               .setPriority((byte) 1)
               .setParams(requestBody)
               .send(new ServiceCallback() {
                    @Override
                    public void onResponse(JSONObject response, String stringResponse) {
                        try {
                            // Fetch all products
                            products = new JSONObject(stringResponse).getJSONObject("products");
                            giftCardProducts = products.getJSONObject("giftCard");
                            antivirusProducts = products.getJSONObject("antivirus");
                            internetPackageProducts = products.getJSONObject("internetPackage");

                            // This local ussdCode hides the static field, so G.ussdCode keeps its
                            // cached value until loadCachedSettings runs again.
                            String ussdCode = new JSONObject(stringResponse).getString("ussd");
                            JSONObject tempOperatorServices = new JSONObject(stringResponse).getJSONObject("operatorsServices");

                            JSONArray tempPaymentGateways = new JSONObject(stringResponse).getJSONArray("paymentGateways");
                            sharingEnabled =  new JSONObject(stringResponse).getJSONObject("features").getBoolean("sharing");

                            Log.i("LOG", "ussd in G: " + ussdCode);

                            // Store json objects in preferences as strings
                            SharedPreferences.Editor jsonEditor = sharePrefs.edit();
                            jsonEditor.putString("payment_gateways", tempPaymentGateways.toString());
                            jsonEditor.putString("operator_services", tempOperatorServices.toString());
                            // The server's operator services and packages are only cached here.
                            // operatorServicesJson and internetPackagesJson pick them up on the
                            // next loadCachedSettings.
                            jsonEditor.putString("internet_packages",internetPackageProducts.toString());

                            // Only these two codes are cached; any other code leaves the earlier
                            // cached value in place.
                            if (ussdCode.equals("733") || ussdCode.equals("788") ) {
                                jsonEditor.putString("ussd", ussdCode);
                            }
                            jsonEditor.putBoolean("sharing", sharingEnabled);
                            // apply writes in the background, but the getBoolean below already
                            // sees the new value in memory.
                            jsonEditor.apply();

                            // If the dashboard is showing, its share button and divider are
                            // updated right away; other screens get the flag from the preferences
                            // later.
                            if (currentActivity != null && currentActivity.getClass().getSimpleName().equals("DashboardActivity")){
                                View shareButton = currentActivity.findViewById(R.id.ButtonShareApp);
                                View shareDivider = currentActivity.findViewById(R.id.layoutShareDivider);
                                if (shareButton != null && shareDivider != null){
                                    if (sharePrefs.getBoolean("sharing",false)) {
                                        shareButton.setVisibility(View.VISIBLE);
                                        shareDivider.setVisibility(View.VISIBLE);
                                    } else {
                                        shareButton.setVisibility(View.GONE);
                                        shareDivider.setVisibility(View.GONE);
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.i("LOG", "JSONException: ", e);
                        }
                    }

                    @Override
                    public void onError(int status, String message) {
                        Log.i("LOG", "httpStatusCode: " +status);
                        Log.i("LOG", "dataError: "+message);
                    }

                });

        }

    private static void loadCachedSettings(){
        sharePrefs = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
        // "0" marks a key that was never cached, and the default is used in its place.
        paymentGateways = sharePrefs.getString("payment_gateways", "0");
        if (paymentGateways.equals("0")){
            paymentGateways = defaultPaymentGateways;
        }
        ussdCode = sharePrefs.getString("ussd", "0");
        if (ussdCode.equals("0")){
            ussdCode = defaultUssd;
        }

		try {
			// The asset is parsed even when a cached value exists. If it is malformed, the
			// JSONException skips the cache read, and internetPackagesJson keeps its earlier
			// value.
			mtnInternetPackages = new JSONObject(readAssetFile("assumptions/mtn_internet_packages.json"));

			// Check if we have mtn internet packages
			internetPackagesJson = sharePrefs.getString("internet_packages", "0");
			if (internetPackagesJson.equals("0")) {
				internetPackagesJson = mtnInternetPackages.toString();

			}

		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", "mtn internet packages in G JSONException is: " + e);
		}

		try {
			// The same order applies here: a malformed operator services asset stops
			// operatorServicesJson from being read out of the cache.
			operatorServices = new JSONObject(readAssetFile("assumptions/operator_services.json"));
			// Check if we have operator services then we will use default operator services
			operatorServicesJson = sharePrefs.getString("operator_services", "0");
			if (operatorServicesJson.equals("0")) {
				operatorServicesJson = operatorServices.toString();

			}
		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", "Operator services in G JSONException is: " + e);
		}

    }

	/**
	 * Reads the asset as UTF-8 text and returns null on an IOException.
	 */
	public static String readAssetFile(String filePath) {
		String json = null;
		try {
			InputStream is = resources.getAssets().open(filePath);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

    // Check if the internet connection is available or not.
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return  (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }
	
	// Returns current date in Year/Month/Date format
	public static String currentDate() {
	    Calendar calendar = Calendar.getInstance();
	    int val = calendar.get(Calendar.DAY_OF_MONTH);
	    // Calendar.MONTH counts from 0, so 1 is added. Nothing is zero-padded, so day 5 of month
	    // index 2 gives "<year>/3/5" in the default time zone.
	    int monthVal = calendar.get(Calendar.MONTH) + 1;
	    return calendar.get(Calendar.YEAR) + "/" + monthVal + "/" + val;
	}

    /**
     * Checks run one after another, and each failing check overwrites errorMsg, so the toast shows
     * the last failure. The length check needs at least 11 characters. The regex checks must match
     * the whole string, so MCI, MTN and empty-operator numbers must have exactly 11 digits, while
     * RTL and WiMax check only the prefix. Any other operator gets only the length check. Example:
     * "0912" followed by seven digits passes for "MCI" but fails for "MTN".
     */
    public static boolean validatePhone(String userPhone, String operator, boolean isShowToast){

        String errorMsg = "";
        boolean isValid = true;

        if (userPhone != null && !TextUtils.isEmpty(userPhone) && userPhone.length() >= 11){
            isValid = true;
        }else {
            isValid = false;
            errorMsg = "شماره تلفن  وارد شده صحیح نمی باشد.";
        }

        if (operator.equals("MCI")){
            // MCI accepts 091 followed by 8 digits, or 0990 followed by 7 digits.
            if (!userPhone.matches("(([0]{1}[9]{1}[1]{1})([0-9]{8}))|(([0]{1}[9]{2}[0]{1})([0-9]{7}))")){
                isValid = false;
                errorMsg = "شماره تلفن مربوط به خط همراه اول نمی باشد.";
            }

        }

        if (operator.equals("MTN")){
            // MTN accepts 093, 090 or 094 followed by 8 digits.
            if (!userPhone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")){
                isValid = false;
                errorMsg = "شماره تلفن مربوط به خط ایرانسل نمی باشد.";
            }

        }

        if (operator.equals("RTL")){
            if (!userPhone.startsWith("092")){
                isValid = false;
                errorMsg = "شماره تلفن مربوط به خط رایتل نمی باشد.";
            }

        }

        if (operator.equals("WiMax")){
            if (!userPhone.startsWith("094")){
                isValid = false;
                errorMsg = "شماره مربوط خط وایمکس نمی باشد.";
            }

        }

        if(operator.equals("")){

            // With no operator, 09 followed by one of 0, 1, 2, 3, 4 or 9 and then 8 digits is
            // accepted.
            if (!userPhone.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")){
                isValid = false;
                errorMsg = "شماره موبایل را صحیح وارد نکرده اید.";
            }
        }


        if (isShowToast){
            if (!isValid){
                Toast.makeText(appContext, errorMsg, Toast.LENGTH_LONG).show();
            }
        }

    return isValid;
    }

	/**
	 * The text before the first "-", trimmed, chooses an array under "mtn" in
	 * internetPackagesJson. For example, "Daily - 1GB" looks in "Daily" for an entry whose name is
	 * exactly "Daily - 1GB". The result is "id;ussdCode", so callers split it on ";".
	 */
	public static String getPackageIdAndCode(String strPackageName) {
		JSONArray jsonArray = null;
		String ussdCode = "";
		String id = "";

		String packageName = strPackageName;
		String[] parts = packageName.split("-");
		String part1 = parts[0];
		try {
			JSONObject jsnobject = new JSONObject(internetPackagesJson);
			jsonArray = jsnobject.getJSONObject("mtn").getJSONArray(part1.trim());


		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", "first package exception G: ", e);
			// If the group or the "mtn" object is missing, the result is just ";", with both parts
			// empty.
			return id + ";" + ussdCode;

		}
		try {
			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					String name = jsonArray.getJSONObject(i).getString("name");


					// The scan doesn't stop at a match, so a later entry with the same name
					// overwrites the earlier values.
					if (name.equals(strPackageName)) {
						ussdCode = jsonArray.getJSONObject(i).getString("ussdCode");
						id =  jsonArray.getJSONObject(i).getString("id");

					} else {
						if (name.equals("")) {
							// A toast on currentActivity is shown once for each entry with an
							// empty name, even if a match is found.
							Toast.makeText(currentActivity,resources.getString(R.string.unavailable_now), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			Log.i("LOG","G code: "+ussdCode+"; G id: "+id);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.i("LOG", "first package exception G: ", e);
		}


		return id + ";" + ussdCode;
	}

    /**
     * The lookup works like getPackageIdAndCode but returns only the "price" field. It returns ""
     * when the group or the name isn't found.
     */
    public static String getMtnPackagePrice(String strPackageName) {
        JSONArray jsonArray = null;
        String price = "";

        String packageName = strPackageName;
        String[] parts = packageName.split("-");
        String part1 = parts[0];
        try {
            JSONObject jsnobject = new JSONObject(internetPackagesJson);
            jsonArray = jsnobject.getJSONObject("mtn").getJSONArray(part1.trim());


        } catch (JSONException e) {
            jsonArray = null;
            e.printStackTrace();
            Log.i("LOG", "first package exception G: ", e);

        }
        try {
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String name = jsonArray.getJSONObject(i).getString("name");


                    if (name.equals(strPackageName)) {
                        price =  jsonArray.getJSONObject(i).getString("price");

                    } else {
                        if (name.equals("")) {
                            Toast.makeText(currentActivity,resources.getString(R.string.unavailable_now), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "first package exception G: ", e);
        }


        return  price;
    }

	public static String getAppVersionName(){
        String versionName = "";
		try {
			versionName = G.appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// On failure the caller gets this fixed text instead of a version name.
			versionName = "name not found exception";
		}
		return versionName;
	}

}

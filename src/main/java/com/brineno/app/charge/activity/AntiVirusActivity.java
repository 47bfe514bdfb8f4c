/*
 * Shows up to four product buttons built from the shared JSON object G.antivirusProducts; each
 * button opens AntiVirusDetailsActivity with its product name and data array. onCreate loads at
 * once when online, otherwise it shows a no-internet panel whose button retries. loadProducts
 * walks the object's keys, gives each non-empty array the next slot through buttonIndex, and
 * passes the slot name to bindProductButton, which gives the slot back for names it has no artwork
 * for. When the object is null, showConnectionState asks G to fetch, runs loadProducts again after
 * two seconds, and from the second failure on shows a retry panel instead.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;

import ir.aftabcharge.app.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class AntiVirusActivity extends BaseActivity {

    ScrollView productsScroll;
    LinearLayout layoutRow3, layoutRow4, noProductLayout,
            connectionErrorLayout, pleaseWaitLayout, noInternetLayout;
    Button detailsButton, retryButton;
    TextView needInternetText, noProductText;

    /**
     * Slot number of the next free button, counting from 1, so it is one more than the number of
     * slots filled so far.
     */
    int buttonIndex = 1;
    /**
     * Tells showConnectionState whether to wait once for a fetch (true) or show the
     * connection-error panel (false).
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_products);

        setupActionBar();

        // When the stored "disable" flag is true, a blocking dialog shows the stored message; the
        // rest of onCreate still runs.
        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);

        if (sharedPreferences.getBoolean("disable", false))
            showBlockingDialog(sharedPreferences.getString("error_message", ""));

        logoText.setText(G.appContext.getString(R.string.antivirus));

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                // A 30 ms vibration acknowledges the tap before the activity closes.
                vibrator.vibrate(30);
                finish();
            }
        });

        //initiate a textview declared in the activity_products.xml
        needInternetText = (TextView) findViewById(R.id.txtNeedInternetAccess);
        noProductText = (TextView) findViewById(R.id.txtNoProduct);
        layoutRow3 = (LinearLayout) findViewById(R.id.layoutRow3);
        layoutRow4 = (LinearLayout) findViewById(R.id.layoutRow4);

        //assigning a specific string as a text of a textview
        needInternetText.setText(R.string.need_internet_access_antivirus);
        noProductText.setText(R.string.no_antivirus);

        layoutRow3.setVisibility(View.GONE);
        layoutRow4.setVisibility(View.GONE);

        noInternetLayout = (LinearLayout) findViewById(R.id.layoutNoInternetAccess);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        detailsButton = (Button) findViewById(R.id.btnTryAgain);

        // When offline at start, the no-internet panel replaces the product scroll and loading
        // waits for the retry button.
        if (!G.isNetworkAvailable()) {
            productsScroll.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);

            detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while still offline does nothing, so the panel stays until the network
                    // is back.
                    if (G.isNetworkAvailable()) {

                        loadProducts();

                        // If the data is still null, loadProducts has already switched to the
                        // waiting or error panel, so the scroll is left alone; the no-internet
                        // panel is hidden either way.
                        if (G.antivirusProducts != null) {
                            productsScroll.setVisibility(View.VISIBLE);
                            noInternetLayout.setVisibility(View.GONE);
                        }
                        noInternetLayout.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            loadProducts();
        }
    }

    public void loadProducts() {
        // Views are looked up here, not in onCreate, because this method is also entered from the
        // retry button and delayed runnables, and showConnectionState uses these fields.
        noProductLayout = (LinearLayout) findViewById(R.id.layoutNoProduct);
        connectionErrorLayout = (LinearLayout) findViewById(R.id.layoutConnectionError);
        pleaseWaitLayout = (LinearLayout) findViewById(R.id.layoutPleaseWait);
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        retryButton = (Button) findViewById(R.id.tryAgain);

        try {
            if (G.antivirusProducts != null) {
                // Keys follow the JSON object's own iteration order, and slot order follows it.
                // For example, arrays of sizes 2, 0 and 3 fill btn1 and btn2.
                for (Iterator<String> iterator = G.antivirusProducts.keys(); iterator.hasNext(); ) {
                    final String antiVirusName = iterator.next();
                    JSONArray antiVirusData = G.antivirusProducts.getJSONArray(antiVirusName);

                    if (antiVirusData.length() > 0) {
                        productsScroll.setVisibility(View.VISIBLE);
                        noProductLayout.setVisibility(View.GONE);
                        final String btn = "btn" + buttonIndex;
                        bindProductButton(btn, antiVirusName, antiVirusData);
                        buttonIndex++;

                    } else {
                        // An empty array shows the no-product panel only while no slot is filled
                        // yet (buttonIndex still 1). A later non-empty entry makes the scroll
                        // visible again.
                        if ((buttonIndex - 1) == 0) {
                            productsScroll.setVisibility(View.GONE);
                            noProductLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else {
                showConnectionState();
            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * btn must be "btn1" to "btn4"; any other value leaves buttonLayout null, so nothing is bound.
     * antiVirusName selects the artwork from four recognised names.
     */
    public void bindProductButton(String btn, final String antiVirusName, final JSONArray antiVirusData) {
        LinearLayout buttonLayout = null;
        ImageView antiVirusLogoImage = null;

        switch (btn) {
            case "btn1":
                buttonLayout = (LinearLayout) findViewById(R.id.btn1);
                antiVirusLogoImage = (ImageView) findViewById(R.id.img1);
                break;

            case "btn2":
                buttonLayout = (LinearLayout) findViewById(R.id.btn2);
                antiVirusLogoImage = (ImageView) findViewById(R.id.img2);
                break;

            case "btn3":
                buttonLayout = (LinearLayout) findViewById(R.id.btn3);
                antiVirusLogoImage = (ImageView) findViewById(R.id.img3);
                break;

            case "btn4":
                buttonLayout = (LinearLayout) findViewById(R.id.btn4);
                antiVirusLogoImage = (ImageView) findViewById(R.id.img4);
                break;
        }

        Drawable buttonDrawable = null;
        Drawable logoDrawable = null;

        switch (antiVirusName) {
            case "Eset":
                buttonDrawable = getResources().getDrawable(R.drawable.antivirus_eset);
                logoDrawable = getResources().getDrawable(R.drawable.eset);
                break;

            case "BitDefender":
                buttonDrawable = getResources().getDrawable(R.drawable.antivirus_bitdefender);
                logoDrawable = getResources().getDrawable(R.drawable.bitdefender);
                break;

            case "Kaspersky":
                buttonDrawable = getResources().getDrawable(R.drawable.antivirus_kaspersky);
                logoDrawable = getResources().getDrawable(R.drawable.kaspersky);
                break;

            case "Norton":
                buttonDrawable = getResources().getDrawable(R.drawable.antivirus_norton);
                logoDrawable = getResources().getDrawable(R.drawable.norton);
                break;
        }

        // For an unknown name, this decrement cancels the increment loadProducts makes right after
        // this call, so the next product reuses the same slot. For example, buttonIndex 2 is still
        // 2 afterwards.
        if (buttonDrawable == null) {
            buttonIndex--;

        } else if (buttonLayout != null) {
            buttonLayout.setVisibility(View.VISIBLE);

            // View.setBackground exists only from API 16, so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                buttonLayout.setBackgroundDrawable(buttonDrawable);
            } else {
                buttonLayout.setBackground(buttonDrawable);
            }

            antiVirusLogoImage.setImageDrawable(logoDrawable);

            final LinearLayout rootLayout = (LinearLayout) findViewById(R.id.layoutRoot);

            final LinearLayout finalButtonLayout = buttonLayout;

            // once laid out, make the button square
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            // The listener removes itself on its first callback, so the resize
                            // happens once; API 16 renamed the removal method.
                            if (Build.VERSION.SDK_INT < 16) {
                                rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            } else {
                                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            int width = finalButtonLayout.getWidth();
                            // A width of 0 means the button is not measured yet, and its params
                            // are left as they are. Otherwise the height is set to the width, e.g.
                            // 240 by 240.
                            if (width != 0) {
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                                finalButtonLayout.setLayoutParams(layoutParams);
                            }
                        }
                    }
            );

            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);

                    // The product's array is sent as its JSON string because an intent extra
                    // cannot hold a JSONArray object.
                    Intent i = new Intent(AntiVirusActivity.this.getBaseContext(), AntiVirusDetailsActivity.class);
                    i.putExtra("antiVirusName", antiVirusName);
                    i.putExtra("antiVirusValue", antiVirusData.toString());

                    startActivity(i);
                }
            });
        }
    }

    /**
     * Reached only from loadProducts when G.antivirusProducts is null.
     */
    private void showConnectionState() {
        // After the first wait, another null result shows the error panel. Its retry button
        // fetches again, shows the wait panel and calls loadProducts after 2000 ms, which can lead
        // back here.
        if (!firstLoad) {
            productsScroll.setVisibility(View.GONE);
            connectionErrorLayout.setVisibility(View.VISIBLE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.fetchProducts();
                    connectionErrorLayout.setVisibility(View.GONE);
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            productsScroll.setVisibility(View.VISIBLE);
                            pleaseWaitLayout.setVisibility(View.GONE);
                            loadProducts();
                        }
                    }, 2000);
                }
            });
        } else {
            // On the first null result, it fetches and waits 2000 ms on the main handler.
            // loadProducts then reads whatever G holds at that moment, whether or not the fetch
            // has finished.
            G.fetchProducts();
            productsScroll.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);

            G.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    productsScroll.setVisibility(View.VISIBLE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    loadProducts();
                }
            }, 2000);
            // Cleared so that a result still null after this wait goes to the error branch instead
            // of waiting again.
            firstLoad = false;
        }
    }
}

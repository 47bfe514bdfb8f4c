/*
 * Lists gift card categories in a grid of eleven fixed button slots, filled from the shared JSON
 * object G.giftCardProducts. onCreate shows a no-internet panel with a retry button when there is
 * no network; otherwise it calls loadProducts at once. loadProducts walks the object's keys and
 * passes each non-empty category to addProductButton, building the slot name from productCount.
 * When the shared object is still null, showWaitThenRetry asks G to fetch products, shows a wait
 * panel and calls loadProducts again after two seconds. firstLoad makes only the first such
 * attempt automatic; later ones show a connection-error panel whose button repeats the cycle.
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

import com.brineno.app.charge.G;

import ir.aftabcharge.app.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Shows gift card categories from G.giftCardProducts in eleven fixed slots
 * (btn1..btn11). While that object is still null, the screen waits and then reloads instead.
 */
public class GiftCardActivity extends BaseActivity {

    LinearLayout noProductLayout;
    LinearLayout noInternetLayout;
    LinearLayout connectionErrorLayout;
    LinearLayout pleaseWaitLayout;
    ScrollView productsScroll;
    Button noInternetRetryButton;
    Button connectionRetryButton;
    /**
     * Number of the next free slot, starting at 1, so a value of 1 means no button has been placed
     * yet. addProductButton lowers it again for keys it has no artwork for. Nothing in this class
     * resets it.
     */
    int productCount = 1;
    /**
     * True until showWaitThenRetry has run its automatic fetch once. After that, a null product
     * set shows the connection-error panel instead of waiting again.
     */
    private boolean firstLoad = true;
    boolean ready = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        setupActionBar();

        // A stored "disable" flag opens a blocking dialog with the stored message. onCreate does
        // not return here, so the rest of the screen is still set up behind it.
        SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        boolean disableApp = preferences.getBoolean("disable", false);
        if (disableApp) {
            showBlockingDialog(preferences.getString("error_message", ""));
        }
        logoText.setText(G.appContext.getString(R.string.gift_card));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Tapping the action bar logo vibrates for 30 ms and closes the screen.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = ( Vibrator ) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                GiftCardActivity.this.finish();
            }
        });

        // Only the views needed for the no-internet case are found here; loadProducts looks up the
        // others itself.
        noInternetLayout = ((LinearLayout) findViewById(R.id.layoutNoInternetAccess));
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        noInternetRetryButton = (Button) findViewById(R.id.btnTryAgain);
        // With no network, the list is hidden and the retry button is the only way to load. With a
        // connection, loading starts at once.
        if (!G.isNetworkAvailable()) {
            productsScroll.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
            noInternetRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A press does nothing while the network is still down. After loadProducts,
                    // the list is shown only if products have arrived. The no-internet panel is
                    // hidden either way, so a null result leaves the wait panel from
                    // showWaitThenRetry in view.
                    if (G.isNetworkAvailable()) {
                        loadProducts();
                        if (G.giftCardProducts != null) {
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

    /**
     * Looks up the panels on every call, so it works whether onCreate or a delayed retry reaches
     * it first.
     */
    public void loadProducts() {
        noProductLayout = ((LinearLayout) findViewById(R.id.layoutNoProduct));
        connectionErrorLayout = ((LinearLayout) findViewById(R.id.layoutConnectionError));
        pleaseWaitLayout = ((LinearLayout) findViewById(R.id.layoutPleaseWait));
        productsScroll = (ScrollView) findViewById(R.id.scrollProducts);
        connectionRetryButton = (Button) findViewById(R.id.tryAgain);
        try {
            if (G.giftCardProducts != null) {
                // Each key is one category, and its array holds that category's products, taken in
                // the order keys() returns them. An empty array gets no slot. If an empty array
                // comes before any slot is filled, the no-product panel is shown, and a later
                // non-empty category hides it again. Example: key A holds [] and key B holds two
                // items. A shows the panel, then B fills btn1 and productCount becomes 2.
                Iterator iterator = G.giftCardProducts.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    JSONArray jsonArrayValue = G.giftCardProducts.getJSONArray(key);
                    if (jsonArrayValue.length() > 0) {
                        productsScroll.setVisibility(View.VISIBLE);
                        noProductLayout.setVisibility(View.GONE);
                        // addProductButton may undo this increment when it has no artwork for the
                        // key, so the next category reuses the same slot.
                        addProductButton("btn" + productCount, key, jsonArrayValue);
                        productCount += 1;
                    } else if (productCount - 1 == 0) {
                        productsScroll.setVisibility(View.GONE);
                        noProductLayout.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                showWaitThenRetry();
            }
        } catch (JSONException e) {
            // A value that is not an array makes getJSONArray throw, which ends the loop; buttons
            // placed before that stay on screen.
            e.printStackTrace();
        }
    }

    /**
     * Fills one slot in two steps: the first switch maps the slot name to its layout and image
     * view, and the second maps the category key to a background and a logo. A slot name past
     * btn11 leaves layout null, so that category is dropped without lowering the count. An
     * unrecognised key leaves background null and lowers productCount so the slot is reused.
     */
    public void addProductButton(String button, final String giftCardName, final JSONArray values) {
        LinearLayout layout = null;
        Drawable background = null;
        Drawable logo = null;
        ImageView img = null;
        switch(button) {
            case "btn1":
                layout = (LinearLayout) findViewById(R.id.btn1);
                img = (ImageView) findViewById(R.id.img1);
                break;
            case "btn2":
                layout = (LinearLayout) findViewById(R.id.btn2);
                img = (ImageView) findViewById(R.id.img2);
                break;
            case "btn3":
                layout = (LinearLayout) findViewById(R.id.btn3);
                img = (ImageView) findViewById(R.id.img3);
                break;
            case "btn4":
                layout = (LinearLayout) findViewById(R.id.btn4);
                img = (ImageView) findViewById(R.id.img4);
                break;
            case "btn5":
                layout = (LinearLayout) findViewById(R.id.btn5);
                img = (ImageView) findViewById(R.id.img5);
                break;
            case "btn6":
                layout = (LinearLayout) findViewById(R.id.btn6);
                img = (ImageView) findViewById(R.id.img6);
                break;
            case "btn7":
                layout = (LinearLayout) findViewById(R.id.btn7);
                img = (ImageView) findViewById(R.id.img7);
                break;
            case "btn8":
                layout = (LinearLayout) findViewById(R.id.btn8);
                img = (ImageView) findViewById(R.id.img8);
                break;
            case "btn9":
                layout = (LinearLayout) findViewById(R.id.btn9);
                img = (ImageView) findViewById(R.id.img9);
                break;
            case "btn10":
                layout = (LinearLayout) findViewById(R.id.btn10);
                img = (ImageView) findViewById(R.id.img10);
                break;
            case "btn11":
                layout = (LinearLayout) findViewById(R.id.btn11);
                img = (ImageView) findViewById(R.id.img11);
                break;
        }

        // Keys are matched exactly and case-sensitively; some keys share the same background
        // drawable.
        switch(giftCardName) {
            case "GooglePlay":
                background = getResources().getDrawable(R.drawable.giftcard_googleplay);
                logo = getResources().getDrawable(R.drawable.google_play);
                break;
            case "iTunes":
                background = getResources().getDrawable(R.drawable.giftcard_itunes);
                logo = getResources().getDrawable(R.drawable.itunes);
                break;
            case "XBox":
                background = getResources().getDrawable(R.drawable.giftcard_xbox);
                logo = getResources().getDrawable(R.drawable.xbox);
                break;
            case "Amazon":
                background = getResources().getDrawable(R.drawable.giftcard_amazon);
                logo = getResources().getDrawable(R.drawable.amazon);
                break;
            case "Microsoft":
                background = getResources().getDrawable(R.drawable.giftcard_microsoft);
                logo = getResources().getDrawable(R.drawable.microsoft);
                break;
            case "PlayStation":
                background = getResources().getDrawable(R.drawable.giftcard_playstation);
                logo = getResources().getDrawable(R.drawable.playstation);
                break;
            case "PlayStationNetwork":
                background = getResources().getDrawable(R.drawable.giftcard_playstation);
                logo = getResources().getDrawable(R.drawable.playstation);
                break;
            case "PlayStationPlus":
                background = getResources().getDrawable(R.drawable.giftcard_playstationplus);
                logo = getResources().getDrawable(R.drawable.playstation_plus);
                break;
            case "Steam":
                background = getResources().getDrawable(R.drawable.giftcard_googleplay);
                logo = getResources().getDrawable(R.drawable.steam);
                break;
            case "Spotify":
                background = getResources().getDrawable(R.drawable.giftcard_spotify);
                logo = getResources().getDrawable(R.drawable.spotify);
                break;
            case "Skype":
                background = getResources().getDrawable(R.drawable.giftcard_skype);
                logo = getResources().getDrawable(R.drawable.skype);
                break;
        }

        // Example: with productCount at 3, an unknown key arrives as "btn3". The count drops back
        // to 2, and loadProducts then raises it to 3 again for the next key.
        if (background == null) {
            productCount -= 1;
        }else if (layout != null) {
            layout.setVisibility(View.VISIBLE);
            // setBackground needs API 16, so older devices use the older setBackgroundDrawable
            // call.
            if (Build.VERSION.SDK_INT < 16)
                layout.setBackgroundDrawable(background);
            else
                layout.setBackground(background);
            img.setImageDrawable(logo);
            final LinearLayout productsLayout = (LinearLayout)findViewById(R.id.layoutProducts);
            final LinearLayout buttonLayout = layout;
            // The listener is added to the products container's observer. It removes itself on its
            // first callback, so it runs once. If the button's width is still 0 at that moment,
            // the button keeps its original shape.
            ViewTreeObserver vto = findViewById(R.id.layoutProducts).getViewTreeObserver();
            // make the product button square once its width is known
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < 16)
                        productsLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        productsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = buttonLayout.getWidth();

                    if (width != 0) {
                        // Width by width makes the slot square. The new params replace those from
                        // the layout, dropping any weight or margins set there.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
                        buttonLayout.setLayoutParams(layoutParams);
                    }

                }
            });
            // The details screen parses "giftcardValue" back into a JSONArray, so the whole
            // category array is passed as its string form.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Vibrator vibrator = ( Vibrator ) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                    Intent intent = new Intent(getBaseContext(), GiftCardDetailsActivity.class);
                    intent.putExtra("giftcardName", giftCardName);
                    intent.putExtra("giftcardValue", values.toString());
                    startActivity(intent);
                }
            });
        }
    }
    /**
     * Called only when G.giftCardProducts is null. On the first call it fetches and reloads
     * automatically. Afterwards it shows the connection-error panel and waits for the user.
     */
    private void showWaitThenRetry() {
        if (!firstLoad) {
            productsScroll.setVisibility(View.GONE);
            connectionErrorLayout.setVisibility(View.VISIBLE);
            connectionRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press starts a new fetch, shows the wait panel and reloads after 2000
                    // ms. If the object is still null by then, loadProducts comes back here and
                    // shows the error panel again.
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
            G.fetchProducts();
            productsScroll.setVisibility(View.GONE);
            pleaseWaitLayout.setVisibility(View.VISIBLE);
            // The delay is fixed and does not wait for fetchProducts to finish. The delayed
            // loadProducts therefore sees whatever G holds two seconds later.
            G.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    productsScroll.setVisibility(View.VISIBLE);
                    pleaseWaitLayout.setVisibility(View.GONE);
                    loadProducts();
                }
            }, 2000);
            // Cleared right after scheduling, so the delayed loadProducts takes the error-panel
            // branch if products are still missing.
            firstLoad = false;
        }

    }
}

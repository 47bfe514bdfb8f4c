/*
 * Builds the package screen from the "mtn" object in G.internetPackagesJson. It shows one button
 * for each non-empty group whose key matches one of six known names, using the six fixed slots
 * btn1 to btn6. loadPackages walks the keys and uses buttonIndex to pick the next free slot.
 * addPackageButton fills that slot with an icon chosen by the key, or gives the slot back when no
 * icon matches. Clicking a button opens InternetPackageDetailsActivity with the group key, its
 * array as JSON text and the operator "mtn".
 */
package com.brineno.app.charge.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brineno.app.charge.G;

import ir.aftabcharge.app.R;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MtnPackageActivity extends BaseActivity
{

    JSONObject packages;
    LinearLayout noProductLayout;
    ScrollView productScroll;
    /**
     * Number of the next slot to fill, starting at 1, so buttonIndex - 1 is how many buttons have
     * been shown so far.
     */
    int buttonIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.mtn));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
                MtnPackageActivity.this.finish();
            }
        });
        noProductLayout = findViewById(R.id.layoutNoProduct);
        productScroll = findViewById(R.id.scrollProducts);
        loadPackages();
    }

    private void loadPackages()
    {
        try
        {
            // Throws JSONException if the text is not valid JSON or has no "mtn" object. It is
            // caught below, and the visibility set in the layout is left as it is.
            packages = new JSONObject(G.internetPackagesJson).getJSONObject("mtn");
            Iterator<String> mtnChild = packages.keys();
            while (mtnChild.hasNext())
            {
                String key = mtnChild.next();
                JSONArray innerArray = packages.getJSONArray(key);
                // Groups with an empty array get no button and use up no slot.
                if (innerArray.length() > 0)
                {
                    productScroll.setVisibility(View.VISIBLE);
                    noProductLayout.setVisibility(View.GONE);
                    // Example: the first non-empty group gets "btn1", and buttonIndex moves on to
                    // 2.
                    addPackageButton("btn" + buttonIndex, key, innerArray);
                    buttonIndex++;
                }
                else if (buttonIndex - 1 == 0)
                {
                    productScroll.setVisibility(View.GONE);
                    noProductLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.i("LOG", "JSONException in mtn package activity: ", e);
        }
    }

    /**
     * The title picks one of six slot layouts and their images. Any other title leaves
     * buttonLayout null, and then nothing is shown.
     */
    public void addPackageButton(String button_title, final String packageName, final JSONArray packageValues)
    {
        LinearLayout buttonLayout = null;
        Drawable backgroundDrawable;
        Drawable drawable = null;
        ImageView imageView = null;
        switch (button_title)
        {
            case "btn1":
                buttonLayout = findViewById(R.id.btn1);
                imageView = findViewById(R.id.img1);
                break;
            case "btn2":
                buttonLayout = findViewById(R.id.btn2);
                imageView = findViewById(R.id.img2);
                break;
            case "btn3":
                buttonLayout = findViewById(R.id.btn3);
                imageView = findViewById(R.id.img3);
                break;
            case "btn4":
                buttonLayout = findViewById(R.id.btn4);
                imageView = findViewById(R.id.img4);
                break;
            case "btn5":
                buttonLayout = findViewById(R.id.btn5);
                imageView = findViewById(R.id.img5);
                break;
            case "btn6":
                buttonLayout = findViewById(R.id.btn6);
                imageView = findViewById(R.id.img6);
                break;
        }

        // Matches the group key exactly against six fixed names. Any other key leaves drawable
        // null.
        switch (packageName)
        {
            case "اینترنت ایرانسل روزانه":
                drawable = getResources().getDrawable(R.drawable.internet_package_mtn_daily);
                break;
            case "اینترنت ایرانسل هفتگی":
                drawable = getResources().getDrawable(R.drawable.internet_package_mtn_weekly);
                break;
            case "اینترنت ایرانسل ماهانه":
                drawable = getResources().getDrawable(R.drawable.internet_package_mtn_monthly);
                break;
            case "اینترنت ایرانسل شگفت انگیز":
                drawable = getResources().getDrawable(R.drawable.internet_package_mtn_amazing);
                break;
            case "اینترنت ایرانسل ساعتی":
                drawable = getResources().getDrawable(R.drawable.internet_package_mtn_hourly);
                break;
            case "اینترنت ثابت TDLTE":
                drawable = getResources().getDrawable(R.drawable.internet_package_mtn_tdlte);
                break;
        }

        // Gives the slot back for an unknown key. Example: unknown key A gets "btn1", buttonIndex
        // drops to 0, and loadPackages raises it to 1, so the next known key B also gets "btn1".
        if (drawable == null)
        {
            buttonIndex--;
            return;
        }
        else if (buttonLayout != null)
        {
            buttonLayout.setVisibility(View.VISIBLE);
            // setBackground only exists from API 16, so older devices use the deprecated
            // setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                backgroundDrawable = getResources().getDrawable(R.drawable.button_mtn);
                buttonLayout.setBackgroundDrawable(backgroundDrawable);
            }
            else
            {
                backgroundDrawable = getResources().getDrawable(R.drawable.button_mtn);
                buttonLayout.setBackground(backgroundDrawable);
            }
            imageView.setImageDrawable(drawable);

            final LinearLayout rootLayout = findViewById(R.id.layoutRoot);
            // A final copy is needed because the anonymous listener below can only capture
            // effectively final locals.
            final LinearLayout finalButtonLayout = buttonLayout;
            // Make the button square once its width is known
            findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // The listener removes itself on its first call, so the resize runs once.
                    // removeGlobalOnLayoutListener is the name used before API 16.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    else
                    {
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // A width of 0 means the slot is not laid out yet, so it is left alone.
                    // Example: width 300 gives 300 by 300 params, replacing any params set in the
                    // layout.
                    int imageWidth = finalButtonLayout.getWidth();
                    if (imageWidth != 0)
                    {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
                        finalButtonLayout.setLayoutParams(layoutParams);
                    }
                }
            });
            buttonLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
                    Intent intent = new Intent(getBaseContext(), InternetPackageDetailsActivity.class);
                    intent.putExtra("packageName", packageName);
                    // The array is sent as JSON text because an Intent extra can't carry a
                    // JSONArray directly.
                    intent.putExtra("packageValue", packageValues.toString());
                    intent.putExtra("operator_name", "mtn");
                    startActivity(intent);
                }
            });
        }
    }

}

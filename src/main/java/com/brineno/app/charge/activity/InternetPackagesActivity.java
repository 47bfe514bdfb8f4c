/*
 * Shows a grid of internet package buttons built from a JSON object passed in the launching
 * intent, and opens a details screen for the package the user taps. onCreate reads the title, the
 * JSON text and the operator name from the extras. loadPackages then walks the JSON keys and hands
 * each usable key to addPackageButton. No buttons are created at runtime: each key fills the next
 * predefined layout slot, found by resource name and tracked by the shared itemIndex counter. A
 * tapped button passes its key, its package JSON and the operator name on to
 * ServiceDetailsActivity.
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

import com.brineno.app.charge.G;

import ir.aftabcharge.app.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackagesActivity extends BaseActivity
{
    /**
     * Number of the next free slot, starting at 1. addPackageButton looks up the views named "btn"
     * and "img" plus this number, and loadPackages advances it after each call.
     */
    int itemIndex=1;
    /**
     * Raw JSON text from the "values" extra. It stays empty when the intent has no extras; parsing
     * then fails in loadPackages and no button is shown.
     */
    String valuesJson="";
    /**
     * Operator name from the extras. It selects the "button_" background drawable and is passed on
     * to the details screen.
     */
    String operatorName="";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products);
        setupActionBar();
        Bundle extras = getIntent().getExtras();
        String title="";
        if(extras != null)
        {
            title = extras.getString("title");
            valuesJson = extras.getString("values");
            operatorName = extras.getString("operatorName");
        }
        logoText.setText(title);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Tapping the header vibrates for 30 ms and closes this screen, so the header works as the
        // back action.
        logoLayout.setOnClickListener
                (
                    new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            Vibrator vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(30);
                            InternetPackagesActivity.this.finish();
                        }
                    }
                );
        loadPackages();
    }
    private void loadPackages()
    {
        try
        {
            // Keys are visited in the order JSONObject.keys() returns them, and that order decides
            // which slot each package lands in.
            JSONObject object = new JSONObject(valuesJson);
            Iterator<String> keysIterator =  object.keys();
            while(keysIterator.hasNext())
            {
                String key = keysIterator.next();
                // A key equal to the first string, or containing either of the other two, is
                // skipped and uses no slot.
                if(key.equals("راهنما") || key.contains("لغو") || key.contains("اطلاع"))
                    continue;
                // getJSONObject throws if the value is not an object. The catch below then ends
                // the whole loop, so the keys after it get no button.
                JSONObject contentObject = object.getJSONObject(key);
                // An empty package object is skipped without using a slot.
                if(contentObject.length() > 0)
                {
                    addPackageButton(key, contentObject);
                    // This runs after every call. addPackageButton decrements first when the key
                    // has no image, so an unknown key leaves the counter unchanged. Example:
                    // known, unknown, known keys fill btn1 and then btn2, because the unknown
                    // key's call tried btn2 and gave it back.
                    ++itemIndex;

                }
            }

        }
        catch(JSONException e)
        {
            e.printStackTrace();
            Log.i("LOG","JSONException in internet packages activity is: " + e);
        }
    }
    public void addPackageButton(final String key, final JSONObject values)
    {
        Drawable image=null;
        LinearLayout packageLayout=null;
        // getIdentifier returns 0 when no view has that name. A key beyond the last predefined
        // slot therefore leaves packageLayout null and gets no button.
        int layoutId = getResources().getIdentifier("btn" + itemIndex, "id", getPackageName());
        if(layoutId != 0)
        {
            packageLayout = (LinearLayout)findViewById(layoutId);
            packageLayout.setVisibility(View.VISIBLE);
        }
        ImageView packageImage=null;
        int imageId = getResources().getIdentifier("img" + itemIndex, "id", getPackageName());
        if(imageId != 0)
        {
            packageImage = (ImageView)findViewById(imageId);
            packageImage.setVisibility(View.VISIBLE);
        }
        Log.i("LOG","package key: " + key);
        // Only the exact key strings listed here get an image. Any other key leaves image null,
        // and its slot is given back below.
        switch (key)
        {
            //MCI
            case "بسته های نوترینو آلفا":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha);
                break;
            case "بسته های نوترینو آلفا+ یک روزه":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha_plus_daily);
                break;
            case "بسته های نوترینو آلفا+ هفت روزه":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha_plus_weekly);
                break;
            case "بسته های نوترینو آلفا+ سی روزه":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha_plus_monthly);
                break;
            case "بسته های نوترینو آلفا+ شبانه":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha_plus_night);
                break;
            case "بسته های نیترو":
                image = getResources().getDrawable(R.drawable.internet_package_mci_nitro);
                break;
            case "بسته های نوترینو آلفا+ سه ماهه":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha_plus_three_month);
                break;
            case "بسته های نوترینو آلفا+ شش ماهه":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha_plus_six_month);
                break;
            case "بسته های نوترینو آلفا+ یک ساله":
                image = getResources().getDrawable(R.drawable.internet_package_mci_notrino_alpha_plus_year);
                break;
            //RTL
            case "یک روزه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_one_day);
                break;
            case "سه روزه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_three_days);
                break;
            case "هفت روزه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_seven_days);
                break;
            case "ده روزه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_ten_days);
                break;
            case "پانزده روزه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_fifteen_days);
                break;
            case "یک ماهه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_one_month);
                break;
            case "سه ماهه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_three_months);
                break;
            case "شش ماهه":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_six_months);
                break;
            case "یک ساله":
                image = getResources().getDrawable(R.drawable.internet_package_rtl_one_year);
                break;
        }
        // Cancels out the caller's coming increment, so the next recognized key reuses this slot
        // number.
        if(image == null)
            --itemIndex;
        else if(packageLayout != null)
        {
            packageLayout.setVisibility(View.VISIBLE);
            // The background drawable is looked up by the name "button_" plus the operator name,
            // which gives each operator its own button style.
            int buttonLayoutId=getResources().getIdentifier("button_" + operatorName, "drawable", getPackageName());
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < 16)
                packageLayout.setBackgroundDrawable(getResources().getDrawable(buttonLayoutId));
            else
                packageLayout.setBackground(getResources().getDrawable(buttonLayoutId));
            packageImage.setImageDrawable(image);
            final LinearLayout rootLayout=(LinearLayout)findViewById(R.id.layoutRoot);
            final LinearLayout finalPackageLayout = packageLayout;
            // Make the button square once its width is known
            findViewById(R.id.layoutRoot).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                    .OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself on its first call, so the resize runs once for
                    // each button; each button registers its own listener on the root. The removal
                    // method was renamed in API 16, which is why the version is checked.
                    if(Build.VERSION.SDK_INT < 16)
                        rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    else
                        rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width= finalPackageLayout.getWidth();
                    // A width of 0 means the slot was not laid out yet, and its size is then left
                    // as the layout defined it. Otherwise a slot 120 px wide becomes 120 by 120.
                    if(width !=0)
                    {
                        // The new params replace the old ones, so any weight or margins the layout
                        // gave this slot are dropped.
                        LinearLayout.LayoutParams  layoutParams=new LinearLayout.LayoutParams(width,width);
                        finalPackageLayout.setLayoutParams(layoutParams);
                    }
                }
            });
            packageLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Vibrator vibrator = (Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                    // The details screen gets the package key as its title and the package JSON
                    // serialized back to text, the same extras this screen reads itself.
                    Intent intent = new Intent(getBaseContext(), ServiceDetailsActivity.class);
                    intent.putExtra("title", key);
                    intent.putExtra("values", values.toString());
                    intent.putExtra("operatorName",operatorName);
                    InternetPackagesActivity.this.startActivity(intent);
                }
            });
        }
    }
}

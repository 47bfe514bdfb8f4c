/*
 * Base activity that gives every subclass one shared custom action bar and two dialogs. onCreate
 * stores the support action bar in the static actionBar, and setupActionBar later inflates the
 * custom bar layout into it and fills the static view fields, so a subclass must call it after
 * super.onCreate. onResume records the visible activity in G.currentActivity, which both dialog
 * methods use. Both dialogs reuse one layout, restyled per use.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;

import ir.aftabcharge.app.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * These static fields are shared by all subclasses, so they point at the bar and views of
     * whichever activity most recently ran onCreate and setupActionBar.
     */
    public static android.support.v7.app.ActionBar actionBar;
    public static TextView logoText;
    public static ImageView drawerIcon;
    public static ImageView backIcon;
    public static ImageView logoImage;
    public static ImageView trashIcon;
    public static LinearLayout logoLayout;
    public static LinearLayout trashLayout;
    public static LinearLayout markLayout;
    public static TextView markAllText;
    public static TextView unmarkAllText;
    public static TextView deleteText;
    public static TextView backText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupActionBar dereferences actionBar, so this must run before it.
        actionBar = getSupportActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs and the close button's intent use G.currentActivity as their context, so it is
        // reset every time a screen comes to the front.
        G.currentActivity = this;
    }

    /**
     * Only custom display is enabled, so the standard title, home and logo never show beside the
     * inflated layout. Every view field below stays null until this runs.
     */
    public static void setupActionBar() {
        // display options: custom view
        actionBar.setDisplayOptions(android.support.v7.app.ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(G.actionBarBackground);

        LayoutInflater mInflater = (LayoutInflater) G.appContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent; setCustomView attaches it to the bar.
        View view = mInflater.inflate(R.layout.actionbar_layout, null);
        actionBar.setCustomView(view);
        drawerIcon = (ImageView) view.findViewById(R.id.actionbarIcDrawer);
        backIcon = (ImageView) view.findViewById(R.id.actionbarIcBack);
        logoImage = (ImageView) view.findViewById(R.id.actionbarLogoImage);
        trashIcon = (ImageView) view.findViewById(R.id.imgTrash);
        logoText = (TextView) view.findViewById(R.id.actionbarLogoText);
        logoLayout = (LinearLayout) view.findViewById(R.id.actionbarLogo);
        trashLayout = (LinearLayout) view.findViewById(R.id.layoutTrash);
        markLayout = (LinearLayout) view.findViewById(R.id.layoutMark);
        markAllText = (TextView) view.findViewById(R.id.txtMarkAll);
        unmarkAllText = (TextView) view.findViewById(R.id.txtUnmarkAll);
        deleteText = (TextView) view.findViewById(R.id.txtDelete);
        backText = (TextView) view.findViewById(R.id.txtBack);
        logoText.setText(G.appName);
    }

    /**
     * Dialog that cannot be dismissed by back or outside touch; its only exit is the red button,
     * which starts DashboardActivity with an Exit extra set to true.
     */
    public void showBlockingDialog(String description) {
        G.appContext.getSharedPreferences("disable_app", Context.MODE_PRIVATE);

        //- Set Dialog UI
        final Dialog runMode = new Dialog(this);
        runMode.requestWindowFeature(Window.FEATURE_NO_TITLE);
        runMode.setCancelable(false);
        runMode.setCanceledOnTouchOutside(false);
        runMode.setContentView(R.layout.dialog_need_permission);
        TextView attention = (TextView) runMode.findViewById(R.id.txtAttention);
        TextView description_ = (TextView) runMode.findViewById(R.id.txtDescription);
        Button close = (Button) runMode.findViewById(R.id.btnUnderstand);
        attention.setBackgroundColor(Color.RED);
        close.setBackgroundColor(Color.RED);
        description_.setText(description);
        close.setText(R.string.closeApp);
        attention.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        description_.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent dashboard = new Intent(G.currentActivity, DashboardActivity.class);
                // With CLEAR_TOP, an existing DashboardActivity in the task gets the activities
                // above it finished instead of a second instance being stacked.
                dashboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                dashboard.putExtra("Exit", true);
                startActivity(dashboard);
            }
        });

        runMode.show();
    }

    /**
     * Dismissible dialog that reuses the permission layout with its button hidden and an orange
     * header.
     */
    public void showInformationDialog() {

        final Dialog dialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_need_permission);
        dialog.findViewById(R.id.btnUnderstand).setVisibility(View.GONE);
        dialog.findViewById(R.id.txtAttention)
                .setBackgroundColor(Color.parseColor("#ff9000"));
        TextView txtDescription = (TextView) dialog.findViewById(R.id.txtDescription);

        Log.i("LOG", "class name: " + G.currentActivity.getClass().getSimpleName());
        // The message is chosen by the current activity's simple class name: UserInfoActivity gets
        // the operator text, every other screen gets the SIM card text. Renaming that class
        // changes which message appears.
        if (G.currentActivity.getClass().getSimpleName().equals("UserInfoActivity"))
            txtDescription.setText(G.resources.getString(R.string.choose_sim_operator));
        else
            txtDescription.setText(G.resources.getString(R.string.choose_sim_card));

        dialog.show();
    }
}

/*
 * Lists every row of the news table, newest id first, reusing the top-up list layout with its own
 * empty message. When the activity is started with extras, it first opens a dialog showing that
 * item's title, date and HTML content in a WebView. If reading the table throws and
 * write-external-storage permission is missing, it shows a permission layout whose button starts
 * PermissionsResultActivity. onResume registers this activity as G.currentActivity and refreshes
 * the list.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.NewsAdapter;
import com.brineno.app.charge.model.NewsItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class NewsActivity extends BaseActivity
{

    ArrayAdapter<NewsItem> adapter;
    ArrayList<NewsItem> items = new ArrayList<>();
    @Override
    protected void onResume()
    {
        // Set before super.onResume. The permission check and the access button below both use
        // G.currentActivity.
        G.currentActivity = this;
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_top_up);
        setupActionBar();
        final TextView emptyText = findViewById(R.id.txtNoList);
        final LinearLayout permissionLayout = findViewById(R.id.layoutPermission);
        Button accessButton = findViewById(R.id.btnAccess);

        emptyText.setText(R.string.no_news_yet);
        logoText.setText(G.resources.getString(R.string.news));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30L);
                NewsActivity.this.finish();
            }
        });
        // Any extras open the dialog. Missing title, content or date keys come back as null.
        if (getIntent().getExtras() != null)
        {
            final String title = getIntent().getExtras().getString("title");
            final String content = getIntent().getExtras().getString("content");
            String date = getIntent().getExtras().getString("date");
            // The dialog closes with the back key or a touch outside it.
            final Dialog dialog = new Dialog(this, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_news);
            final WebView descriptionView = dialog.findViewById(R.id.webViewDescription);
            TextView txtTitle = dialog.findViewById(R.id.txtNewsTitle);
            TextView txtDate = dialog.findViewById(R.id.txtDate);
            txtTitle.setText(title);
            txtDate.setText(date);
            // Posted to G.mainHandler, so the dialog is shown first and the WebView is filled when
            // the runnable runs.
            Runnable doRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // Wraps the content in a right-to-left, justified block so the news text reads
                    // right to left.
                    String htmlHead = "<html><body><div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000'>";
                    String htmlFoot = "</div></body></html>";
                    String html = htmlHead + content + htmlFoot;
                    descriptionView.setBackgroundColor(Color.TRANSPARENT);
                    descriptionView.setOnLongClickListener(new View.OnLongClickListener()
                    {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            // Returning true consumes every long press, so the WebView's own
                            // long-press handling never runs.
                            return true;
                        }
                    });
                    // Open links in an external app instead of the dialog's WebView
                    descriptionView.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            // A null URL returns false and is left to the WebView. Any other URL
                            // goes to an ACTION_VIEW intent, and returning true stops the WebView
                            // from loading it.
                            boolean b = false;
                            if (url != null)
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                view.getContext().startActivity(intent);
                                b = true;
                            }
                            return b;
                        }
                    });
                    descriptionView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                }
            };
            G.mainHandler.post(doRunnable);
            dialog.show();
            Log.i("LOG", "intent is not null");
        }

        ListView listView = findViewById(R.id.ListView);
        adapter = new NewsAdapter(items);
        listView.setAdapter(adapter);
        // Cleared first so the rows below are the only ones in the adapter.
        adapter.clear();

        try
        {
            String sql = "SELECT * FROM news ORDER BY id DESC";
            Cursor cursor = G.database.rawQuery(sql, null);
            while (cursor.moveToNext())
            {
                // Runs for every row, but only the first changes anything: the empty text hides
                // and the list shows.
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                final NewsItem item = new NewsItem();
                item.id = cursor.getInt(cursor.getColumnIndex("id"));
                item.title = cursor.getString(cursor.getColumnIndex("title"));
                item.content = cursor.getString(cursor.getColumnIndex("content"));
                // The is_read value is kept as raw text for the adapter to read.
                item.isRead = cursor.getString(cursor.getColumnIndex("is_read"));
                item.date = cursor.getString(cursor.getColumnIndex("date"));
                adapter.add(item);
            }
            cursor.close();
            adapter.notifyDataSetChanged();

        }

        catch (Exception e)
        {
            // The permission layout replaces the empty text only when write-external-storage
            // permission is not granted. If it is granted, the failure just falls through to the
            // log line.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(G.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                emptyText.setVisibility(View.GONE);
                permissionLayout.setVisibility(View.VISIBLE);
                accessButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // NEW_TASK is added because the intent is started through
                        // G.currentActivity. The extras mark it as a simple permission request
                        // coming from news.
                        Intent permissionIntent = new Intent(G.appContext, PermissionsResultActivity.class);
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        permissionIntent.putExtra("service", "simple_permission");
                        permissionIntent.putExtra("operator", "news");
                        G.currentActivity.startActivity(permissionIntent);
                    }
                });
            }

            // Logged for every exception, whatever the permission state.
            Log.i("LOG", "Access Was Denied By User");

        }
    }

}

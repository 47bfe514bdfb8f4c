/*
 * Renders news rows for a list. getView reuses a recycled row or inflates adapter_news and keeps a
 * NewsViewHolder in the row's tag. The holder's bind then fills the title and the unread icon from
 * the item. Tapping a title marks the item read in the news table and in memory, hides the icon,
 * and opens a dialog whose WebView shows the item's HTML content. Links tapped in that content are
 * passed to an external viewer as ACTION_VIEW intents.
 */
package com.brineno.app.charge.adapter;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.NewsItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class NewsAdapter extends ArrayAdapter<NewsItem> {

    public NewsAdapter(ArrayList<NewsItem> data) {
        // The layout id is also given to the superclass, but getView below inflates its rows
        // itself and never calls super.getView.
        super(G.appContext, R.layout.adapter_news, data);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Get the item for this position

        NewsItem item = getItem(position);

        // Get the rootView for the item layout, if it is available
        // (recycled), inflate otherwise ;)
        // Then initialize the viewHolder with the item rootView.
        // Finally "attach" the data to the views.
        NewsViewHolder viewHolder;
        View rootView = convertView;
        // convertView is null when the list has no recycled row to offer. Only then is the layout
        // inflated and a holder created, so the findViewById lookups run once per row view, not
        // once per bind.
        if (rootView == null) {
            // attachToRoot is false so that parent only supplies layout params; the list attaches
            // the returned view itself.
            rootView = G.layoutInflater.inflate(R.layout.adapter_news, parent,
                    false);
            viewHolder = new NewsViewHolder(rootView);
            rootView.setTag(viewHolder);
        } else {
            // A recycled row carries a holder in its tag because every inflated row gets one
            // before it is returned.
            viewHolder = (NewsViewHolder) rootView.getTag();
        }
        // bind sets the title, icon and click listener again, so a recycled row shows the new item
        // rather than the one it last held.
        viewHolder.bind(this, item, position);

        // Return the constructed view
        return rootView;
    }

    // Class to cache the rootView to improve the speed

    private static class NewsViewHolder {

        /**
         * titleLayout is the click target for the whole title row, and readIcon is the unread
         * marker.
         */
        LinearLayout titleLayout;
        TextView titleView;
        ImageView readIcon;


        public NewsViewHolder(View rootView) {

            titleLayout = (LinearLayout) rootView.findViewById(R.id.layoutNewsTitle);
            titleView = (TextView) rootView.findViewById(R.id.txtTitle);
            readIcon = (ImageView) rootView.findViewById(R.id.imgRead);

        }

        public void bind(final ArrayAdapter<NewsItem> adapter,
                         final NewsItem item, int position) {

            titleView.setText(item.title);

            // isRead is a string flag: "0" shows the unread icon and "1" hides it. Any other value
            // leaves the icon as the row's previous item left it, and a null flag throws on the
            // string switch.
            switch (item.isRead) {
                case "0":
                    readIcon.setVisibility(View.VISIBLE);
                    break;
                case "1":
                    readIcon.setVisibility(View.GONE);
                    break;
            }

            titleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        // The id is bound as a ? argument rather than concatenated. The in-memory
                        // flag changes only after execSQL returns, so a failed update keeps the
                        // item unread in memory, although the icon below is hidden either way.
                        G.database.execSQL("UPDATE news SET is_read='1' WHERE id=?", new Object[]{item.id});
                        item.isRead = "1";
                    } catch (Exception e) {
                        // The failure is only logged, and the dialog still opens.
                        G.logDebug("problem in updating table in news: " + e.getMessage());
                    }

                    // Eliminate the "new" icon

                    readIcon.setVisibility(View.GONE);

                    // Create new dialog
                    final Dialog newsDialog = new Dialog(
                            G.currentActivity,R.style.BrineNoTranslucent);

                    // requestWindowFeature has to come before setContentView, or the dialog
                    // throws.
                    newsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    newsDialog.setCancelable(true);
                    newsDialog.setCanceledOnTouchOutside(true);
                    newsDialog.setContentView(R.layout.dialog_news);

                    // Initialize dialog widgets
                    final WebView textView = (WebView) newsDialog
                            .findViewById(R.id.webViewDescription);
                    TextView titleTxt = (TextView) newsDialog
                            .findViewById(R.id.txtNewsTitle);
                    TextView dateTxt = (TextView) newsDialog
                            .findViewById(R.id.txtDate);

                    // Assign tex values
                    titleTxt.setText(item.title);
                    dateTxt.setText(item.date);

                    // Set description
                    Runnable newsRunnable = new Runnable() {
                        @Override
                        public void run() {

                            // item.content is inserted as raw HTML inside a justified
                            // right-to-left div, so its own tags render in the page.
                            final String content = "<html>"+"<body>"
                                    + "<div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000'>"
                                    + item.content + "</div>" + "</body>"
                                    + "</html>";

                            // A transparent background lets the dialog's background show through
                            // the page.
                            textView.setBackgroundColor(Color.TRANSPARENT);
                            // Returning true consumes every long press, so the WebView's default
                            // long-press handling never runs.
                            textView.setOnLongClickListener(new View.OnLongClickListener() {

                                @Override
                                public boolean onLongClick(View v) {
                                    return true;
                                }
                            });

                            // Open links in an external viewer
                            textView.setWebViewClient(new WebViewClient() {

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Returning true stops the WebView from loading the URL
                                    // itself; a null URL returns false and loads normally.
                                    boolean handled = false;
                                    if (url != null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        view.getContext().startActivity(intent);
                                        readIcon.setVisibility(View.GONE);
                                        handled = true;
                                    }
                                    return handled;
                                }
                            });
                            // Loaded with a base URL, so the "#" of the colour is not taken for
                            // the start of a fragment.
                            textView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
                        }
                    };
                    // The WebView setup is posted to G.mainHandler rather than run here, so it
                    // never runs inline before show() below.
                    G.mainHandler.post(newsRunnable);
                    // Show dialog
                    newsDialog.show();
                }

            });
        }
    }
}

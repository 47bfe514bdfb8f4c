/*
 * Lists questions whose answers open and close, and keeps each item's open state in the item
 * itself so it survives row recycling. getView reuses the row holder stored in the view tag. bind
 * sets the answer's visibility and the button background from item.expanded, and a tap on the
 * title flips the views and the flag together.
 */
package com.brineno.app.charge.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.FaqItem;

import ir.aftabcharge.app.R;

import java.util.ArrayList;

public class FaqAdapter extends ArrayAdapter<FaqItem> {

    public FaqAdapter(ArrayList<FaqItem> faqItems) {
        super(G.appContext, R.layout.adapter_frequently_questions, faqItems);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FaqItem faqItem = getItem(position);

        final FaqViewHolder faqViewHolder;
        if (convertView == null) {
            // Inflates only when there is no row to recycle; the holder is stored in the tag for
            // later reuse.
            convertView = G.layoutInflater.inflate(R.layout.adapter_frequently_questions, parent, false);
            faqViewHolder = new FaqViewHolder(convertView);
            convertView.setTag(faqViewHolder);
        } else
            faqViewHolder = (FaqViewHolder) convertView.getTag();
        faqViewHolder.bind(FaqAdapter.this, faqItem, position);

        return convertView;
    }

    private static class FaqViewHolder {
        public TextView descriptionText;
        public Button titleButton;

        public FaqViewHolder(View convertView) {
            this.descriptionText = (TextView) convertView.findViewById(R.id.txtDescription);
            this.titleButton = (Button) convertView.findViewById(R.id.btnTitle);
        }

        public void bind(final ArrayAdapter<FaqItem> adapter, final FaqItem item, final int position) {
            titleButton.setText(item.question);
            descriptionText.setText(item.answer);
            // Both branches set visibility and background, so a recycled row never keeps the
            // previous question's look.
            if (item.expanded) {
                descriptionText.setVisibility(View.VISIBLE);
                titleButton.setBackgroundResource(R.drawable.button_background_expand);
            } else {
                descriptionText.setVisibility(View.GONE);
                titleButton.setBackgroundResource(R.drawable.button_background_collapse);
            }

            titleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches on the answer's current visibility. bind only ever sets it to
                    // VISIBLE or GONE, so one of the two cases applies on every tap.
                    switch (descriptionText.getVisibility()) {
                        case View.GONE:
                            // Writing item.expanded keeps the new state when this question is
                            // rebound after scrolling.
                            item.expanded = true;
                            descriptionText.setVisibility(View.VISIBLE);
                            titleButton.setBackgroundResource(R.drawable.button_background_expand);
                            break;
                        case View.VISIBLE:
                            item.expanded = false;
                            descriptionText.setVisibility(View.GONE);
                            titleButton.setBackgroundResource(R.drawable.button_background_collapse);
                            break;
                    }
                }
            });
        }
    }
}

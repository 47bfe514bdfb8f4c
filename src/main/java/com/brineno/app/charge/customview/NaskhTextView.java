package com.brineno.app.charge.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brineno.app.charge.G;

/**
 * A TextView that shows its text in the app's font, G.fontTypeface.
 */
public class NaskhTextView extends TextView {

    public NaskhTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(G.fontTypeface);
    }
}

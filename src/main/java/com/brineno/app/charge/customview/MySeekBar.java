package com.brineno.app.charge.customview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar that hands out its thumb, whose bounds place the amount tooltip.
 */
public class MySeekBar extends SeekBar {

    /**
     * Kept here because SeekBar.getThumb exists only from API 16. It has no initializer, so the
     * value set while SeekBar's constructor runs is kept.
     */
    private Drawable seekBarThumb;

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        seekBarThumb = thumb;
    }

    public Drawable getSeekBarThumb() {
        return seekBarThumb;
    }
}

package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;

/**
 * A red circle drawn round, then a cross in it. startAnimation runs ErrorMarkTicker frame by
 * frame; when it is whole, whenDone runs.
 */
class ErrorMarkView extends MarkView {

    ErrorMarkView(Context context, Runnable whenDone) {
        super(context, whenDone, "#E53935", 0.34f, 0.34f, 0.66f, 0.66f, 0.66f, 0.34f, 0.34f, 0.66f);
    }

    void startAnimation() {
        progress = 0;
        post(new ErrorMarkTicker(this));
    }

    @Override
    Runnable nextFrame() {
        return new ErrorMarkTicker(this);
    }
}

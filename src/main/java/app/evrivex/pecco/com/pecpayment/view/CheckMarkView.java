package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;

/**
 * A green circle drawn round, then a check mark in it. CheckMarkTicker advances it frame by frame;
 * when it is whole, whenDone runs.
 */
class CheckMarkView extends MarkView {

    CheckMarkView(Context context, Runnable whenDone) {
        super(context, whenDone, "#43A047", 0.28f, 0.52f, 0.44f, 0.68f, 0.44f, 0.68f, 0.72f, 0.36f);
    }

    @Override
    Runnable nextFrame() {
        return new CheckMarkTicker(this);
    }
}

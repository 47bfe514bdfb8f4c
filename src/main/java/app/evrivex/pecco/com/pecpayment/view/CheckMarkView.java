package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A green circle drawn round, then a check mark in it. CheckMarkTicker advances it frame by frame;
 * when it is whole, whenDone runs.
 */
class CheckMarkView extends View {
    float progress;
    float step = 0.05f;
    final Runnable whenDone;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF circle = new RectF();

    CheckMarkView(Context context, Runnable whenDone) {
        super(context);
        this.whenDone = whenDone;
        paint.setColor(Color.parseColor("#43A047"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    void scheduleNextFrame() {
        if (progress < 1f) {
            postDelayed(new CheckMarkTicker(this), 16);
        } else {
            whenDone.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        circle.set(4, 4, size - 4, size - 4);
        canvas.drawArc(circle, -90, 360 * Math.min(progress * 2, 1f), false, paint);
        if (progress > 0.5f) {
            canvas.drawLine(size * 0.28f, size * 0.52f, size * 0.44f, size * 0.68f, paint);
            canvas.drawLine(size * 0.44f, size * 0.68f, size * 0.72f, size * 0.36f, paint);
        }
    }
}

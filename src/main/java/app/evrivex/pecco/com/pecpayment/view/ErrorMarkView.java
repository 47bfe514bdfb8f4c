package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A red circle drawn round, then a cross in it. startAnimation runs ErrorMarkTicker frame by
 * frame; when it is whole, whenDone runs.
 */
class ErrorMarkView extends View {
    float progress;
    float step = 0.05f;
    final Runnable whenDone;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF circle = new RectF();

    ErrorMarkView(Context context, Runnable whenDone) {
        super(context);
        this.whenDone = whenDone;
        paint.setColor(Color.parseColor("#E53935"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    void startAnimation() {
        progress = 0;
        post(new ErrorMarkTicker(this));
    }

    void scheduleNextFrame() {
        if (progress < 1f) {
            postDelayed(new ErrorMarkTicker(this), 16);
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
            canvas.drawLine(size * 0.34f, size * 0.34f, size * 0.66f, size * 0.66f, paint);
            canvas.drawLine(size * 0.66f, size * 0.34f, size * 0.34f, size * 0.66f, paint);
        }
    }
}

package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A circle drawn round in the given colour, then the given strokes in it (x1, y1, x2, y2 each, as
 * fractions of the size). Its ticker advances progress frame by frame; when it is whole, whenDone
 * runs.
 */
abstract class MarkView extends View {
    float progress;
    float step = 0.05f;
    final Runnable whenDone;
    final float[] strokes;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF circle = new RectF();

    MarkView(Context context, Runnable whenDone, String color, float... strokes) {
        super(context);
        this.whenDone = whenDone;
        this.strokes = strokes;
        paint.setColor(Color.parseColor(color));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
    }

    abstract Runnable nextFrame();

    void scheduleNextFrame() {
        if (progress < 1f) {
            postDelayed(nextFrame(), 16);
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
            for (int i = 0; i < strokes.length; i += 4) {
                canvas.drawLine(size * strokes[i], size * strokes[i + 1], size * strokes[i + 2], size * strokes[i + 3], paint);
            }
        }
    }
}

/*
 * Draws a circular progress ring sized to the smaller side of the view. setMax and setProgress
 * store their values under the view's lock and request a redraw. onDraw reads them under the same
 * lock and paints the ring, the arc and the percentage. Because they use postInvalidate, both
 * setters may be called from a thread other than the UI thread.
 */
package com.daldaria.beifen.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress: a grey ring with the done part drawn as a coloured arc from the top,
 * and the percentage in the middle.
 */
public class RoundProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int max = 100;
    private int progress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setMax(int max) {
        this.max = max;
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        // Clamped to 0..max against the max set at that moment: with max 100, 150 stores 100 and
        // -5 stores 0.
        this.progress = Math.max(0, Math.min(progress, max));
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float stroke = 2 * density;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius leaves one stroke width of margin, so the ring is not clipped at the view's
        // edge.
        float r = Math.min(cx, cy) - stroke;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFDDDDDD);
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(0xFF3F51B5);
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // The sweep starts at -90 degrees, the top, and runs clockwise: progress 25 of 100 sweeps
        // 90 degrees. With max 0 no arc is drawn instead of dividing by zero.
        canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(10 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        // Integer division rounds down, so 1 of 3 shows 33%.
        String text = (max > 0 ? progress * 100 / max : 0) + "%";
        // Shifting the baseline by half of ascent plus descent centres the text vertically on cy.
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2, paint);
    }
}

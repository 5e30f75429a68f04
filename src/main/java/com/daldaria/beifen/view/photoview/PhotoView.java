/*
 * A zoomable image view built on three matrices. baseMatrix fits the drawable into the view,
 * suppMatrix holds the user's zoom and pan, and drawMatrix is their product, set as the image
 * matrix. Gestures change suppMatrix, then apply rebuilds drawMatrix and corrects suppMatrix so
 * the picture fills or centres in the view. apply also stores the picture's on-screen bounds in
 * rect for the edge test while scrolling. updateBase runs on each layout and each drawable change
 * and keeps the current zoom.
 */
package com.daldaria.beifen.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that fits its picture to the view and zooms it by pinch or double tap between
 * the minimum, middle and maximum scale (relative to the fitted size), and pans a zoomed picture.
 * Horizontal drags that hit the picture's edge are left to the parent (the pager).
 */
public class PhotoView extends ImageView {

    /**
     * Scales are multiples of the fitted size, so 1 shows the whole picture.
     */
    private float minScale = 1f, midScale = 1.75f, maxScale = 3f;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    /**
     * A scratch buffer for reading matrix entries.
     */
    private final float[] values = new float[9];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private PhotoViewListeners.OnPhotoTapListener tapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes ImageView draw with setImageMatrix instead of its own
        // fitting.
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector reports the taps and scrolls that follow only if the down event
                // is claimed.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) tapListener.onViewTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float scale = getScale();
                // Double tap cycles: below mid it goes to mid, below max to max, otherwise back to
                // min, zooming around the tap point.
                zoomTo(scale < midScale ? midScale : scale < maxScale ? maxScale : minScale, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // During a pinch, finger movement is left to the scale detector and does not pan.
                if (scaleDetector.isInProgress()) return true;
                // Scroll distances run from the new point back to the old, so the picture moves by
                // their negation.
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                // at the edge the drag goes on to the parent
                boolean atEdge = dx < 0 ? rect.left >= -1 : rect.right <= getWidth() + 1;
                // Only mostly horizontal drags release the parent, so a pager can take over and
                // turn the page; vertical drags at the edge stay here.
                if (atEdge && Math.abs(dx) > Math.abs(dy)) disallowParent(false);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The pinch target is clamped to min..max here, because zoomTo does not clamp.
                float target = Math.max(minScale, Math.min(maxScale, getScale() * detector.getScaleFactor()));
                zoomTo(target, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setMidScale(float midScale) {
        this.midScale = midScale;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setOnSingleTapConfirmed(PhotoViewListeners.OnPhotoTapListener listener) {
        tapListener = listener;
    }

    /** Current scale relative to the fitted picture. */
    public float getScale() {
        suppMatrix.getValues(values);
        // The X scale of suppMatrix; only uniform scales and translations are applied, so it gives
        // the scale for both axes.
        return values[Matrix.MSCALE_X];
    }

    /** Zooms to scale (relative to the fitted picture) keeping the point x, y in place. */
    public void zoomTo(float scale, float x, float y) {
        // Scaling by the ratio makes the target absolute: going from 1.75 to 3 multiplies by about
        // 1.714 around x, y.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, x, y);
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can call this before this class's fields are assigned.
        // suppMatrix is then still null, and fitting is skipped.
        if (suppMatrix != null) updateBase();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBase();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // At the start of each gesture the parent is told not to intercept, so the pager cannot
        // take the pan; onScroll hands it back at an edge.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) disallowParent(true);
        // The scale detector sees each event first, so isInProgress is up to date when onScroll
        // checks it.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void disallowParent(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
    }

    /** Fits the picture into the view, centred. */
    private void updateBase() {
        Drawable d = getDrawable();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout, or with a drawable that has no intrinsic size, there is nothing to fit,
        // and the old base is kept.
        if (d == null || w <= 0 || h <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        // CENTER fits the whole picture and keeps its aspect: a 2000x1000 picture in a 1000x1000
        // area scales by 0.5 and is moved 250 down.
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /** Keeps the picture on screen (centred where smaller than the view) and shows it. */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float w = getWidth() - getPaddingLeft() - getPaddingRight();
            float h = getHeight() - getPaddingTop() - getPaddingBottom();
            // A picture no wider than the view is centred; a wider one is pulled back so no gap
            // shows at either side. For example, width 500 in a 1000 view at left 100 gives dx
            // 150.
            float dx = rect.width() <= w ? (w - rect.width()) / 2 - rect.left
                    : rect.left > 0 ? -rect.left : rect.right < w ? w - rect.right : 0;
            float dy = rect.height() <= h ? (h - rect.height()) / 2 - rect.top
                    : rect.top > 0 ? -rect.top : rect.bottom < h ? h - rect.bottom : 0;
            // Without a size there is nothing to clamp against, so the matrix stays as the gesture
            // left it.
            if (w > 0 && h > 0) {
                // The correction also goes into suppMatrix, so the next gesture starts from the
                // clamped position, and into rect, so onScroll's edge test sees it.
                suppMatrix.postTranslate(dx, dy);
                drawMatrix.postTranslate(dx, dy);
                rect.offset(dx, dy);
            }
        }
        setImageMatrix(drawMatrix);
    }
}

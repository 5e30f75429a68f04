/*
 * layoutFrame fits the drawable into the view and centres a frame whose width to height equals the
 * aspect given to setDrawable. onTouchEvent moves or resizes that frame inside the picture's
 * displayed rectangle, and getCropImage maps the frame back to the picture's own pixels. imageRect
 * and frame are in view coordinates and shared by all three. Each of them calls layoutFrame first,
 * so both rectangles exist before use. layoutFrame recomputes only when the size it lays out
 * against changes, and each recompute also resets the frame to its centred starting size.
 */
package com.daldaria.beifen.view.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted into the view with a crop frame of a fixed aspect over it. Dragging
 * inside the frame moves it, dragging near a corner resizes it (aspect kept); the frame stays
 * on the picture. getCropImage() cuts the framed part out of the picture at its own resolution.
 */
public class CropImageView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private Drawable drawable;
    private float aspect = 1f;
    /**
     * The size the frame was last laid out for; -1 makes the next layoutFrame recompute after a
     * new drawable.
     */
    private int laidW, laidH;
    /** 0 none, 1 move, 2 resize from the corner nearest the touch */
    private int mode;
    /**
     * lastX and lastY are the previous touch point for move deltas. anchorX and anchorY are the
     * frame corner opposite the dragged one, which stays fixed while resizing.
     */
    private float lastX, lastY, anchorX, anchorY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows drawable with a crop frame whose width to height is cropWidth to cropHeight. */
    public void setDrawable(Drawable drawable, int cropWidth, int cropHeight) {
        this.drawable = drawable;
        // For example, a 4 by 3 crop gives 1.333, a frame 1.333 times wider than tall.
        aspect = (float) cropWidth / cropHeight;
        laidW = laidH = -1;
        requestLayout();
        invalidate();
    }

    /** Fits the picture into the view (or its own size before layout) and centres a frame of 80%. */
    private void layoutFrame() {
        if (drawable == null) return;
        // Before the first layout the view has no size, so the drawable's own size is used
        // instead.
        int w = getWidth() > 0 ? getWidth() : drawable.getIntrinsicWidth();
        int h = getHeight() > 0 ? getHeight() : drawable.getIntrinsicHeight();
        if (w == laidW && h == laidH) return;
        laidW = w;
        laidH = h;
        float dw = drawable.getIntrinsicWidth(), dh = drawable.getIntrinsicHeight();
        // A uniform scale that fits the whole picture: a 2000x1000 picture in a 1000x1000 view
        // gives s 0.5 and imageRect 0,250 to 1000,750.
        float s = Math.min(w / dw, h / dh);
        imageRect.set((w - dw * s) / 2, (h - dh * s) / 2, (w + dw * s) / 2, (h + dh * s) / 2);
        // The largest frame of the aspect that fits the picture, shrunk to 80%: with a 1000x500
        // imageRect and aspect 1, fw = min(1000, 500) * 0.8 = 400 and fh = 400.
        float fw = Math.min(imageRect.width(), imageRect.height() * aspect) * 0.8f;
        float fh = fw / aspect;
        frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2, imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null) return;
        layoutFrame();
        drawable.setBounds((int) imageRect.left, (int) imageRect.top, (int) imageRect.right, (int) imageRect.bottom);
        drawable.draw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        // Four bands darken the picture around the frame. The bands above and below span the full
        // picture width, and the side bands only the frame's height, so no area is darkened twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, paint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, paint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(frame, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawable == null) return false;
        layoutFrame();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch slop of 24dp around the frame's edges.
                float touch = 24 * getResources().getDisplayMetrics().density;
                boolean nearX = Math.abs(x - frame.left) < touch || Math.abs(x - frame.right) < touch;
                boolean nearY = Math.abs(y - frame.top) < touch || Math.abs(y - frame.bottom) < touch;
                // Only a touch near both a vertical and a horizontal edge counts as a corner. A
                // touch near just one edge, or anywhere inside the frame, moves the frame instead.
                if (nearX && nearY) {
                    mode = 2;
                    // The anchor is the corner diagonally opposite the touched one: a touch near
                    // the left edge keeps the right edge fixed.
                    anchorX = Math.abs(x - frame.left) < Math.abs(x - frame.right) ? frame.right : frame.left;
                    anchorY = Math.abs(y - frame.top) < Math.abs(y - frame.bottom) ? frame.bottom : frame.top;
                } else {
                    mode = frame.contains(x, y) ? 1 : 0;
                }
                lastX = x;
                lastY = y;
                // Returning false for a touch outside the frame means this view gets no further
                // events of that gesture.
                return mode != 0;
            case MotionEvent.ACTION_MOVE:
                if (mode == 1) {
                    // The move delta is clamped so the frame stays inside imageRect: with
                    // frame.left 10 pixels right of imageRect.left, a drag of -30 moves it only
                    // -10.
                    float dx = Math.max(imageRect.left - frame.left, Math.min(imageRect.right - frame.right, x - lastX));
                    float dy = Math.max(imageRect.top - frame.top, Math.min(imageRect.bottom - frame.bottom, y - lastY));
                    frame.offset(dx, dy);
                } else if (mode == 2) {
                    // width from the drag, limited by the picture on the anchor's far side
                    float maxW = Math.min(x < anchorX ? anchorX - imageRect.left : imageRect.right - anchorX,
                            (y < anchorY ? anchorY - imageRect.top : imageRect.bottom - anchorY) * aspect);
                    // The width follows whichever drag axis asks for the larger frame, at least 48
                    // pixels, and is then capped by the picture's bounds. The height follows from
                    // the aspect.
                    float fw = Math.max(Math.max(Math.abs(x - anchorX), Math.abs(y - anchorY) * aspect), 48f);
                    fw = Math.min(fw, maxW);
                    float fh = fw / aspect;
                    // The frame grows away from the anchor on the side the finger is on, so
                    // dragging past the anchor flips the frame to the other side.
                    float left = x < anchorX ? anchorX - fw : anchorX;
                    float top = y < anchorY ? anchorY - fh : anchorY;
                    frame.set(left, top, left + fw, top + fh);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                // Any other action ends the drag, including up, cancel and a second finger going
                // down.
                mode = 0;
                return true;
        }
    }

    /** The framed part of the picture, at the picture's resolution. */
    public Bitmap getCropImage() {
        if (drawable == null) return null;
        layoutFrame();
        Bitmap source;
        // A BitmapDrawable's bitmap is used as it is. Other drawables are rendered at their
        // intrinsic size into a new bitmap, and their bounds are restored afterwards because
        // onDraw relies on them.
        if (drawable instanceof BitmapDrawable) {
            source = ((BitmapDrawable) drawable).getBitmap();
        } else {
            source = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Rect old = drawable.copyBounds();
            drawable.setBounds(0, 0, source.getWidth(), source.getHeight());
            drawable.draw(new Canvas(source));
            drawable.setBounds(old);
        }
        // Source pixels per view pixel: a 2000-pixel-wide bitmap shown 1000 wide gives s 2, so a
        // frame 100..500 from imageRect.left cuts source columns 200..1000.
        float s = source.getWidth() / imageRect.width();
        int left = Math.max(0, Math.round((frame.left - imageRect.left) * s));
        int top = Math.max(0, Math.round((frame.top - imageRect.top) * s));
        // Rounding can push the cut one pixel past the bitmap; the min keeps left plus w within
        // it, and the max keeps it at least one pixel wide.
        int w = Math.min(source.getWidth() - left, Math.max(1, Math.round(frame.width() * s)));
        int h = Math.min(source.getHeight() - top, Math.max(1, Math.round(frame.height() * s)));
        return Bitmap.createBitmap(source, left, top, w, h);
    }
}

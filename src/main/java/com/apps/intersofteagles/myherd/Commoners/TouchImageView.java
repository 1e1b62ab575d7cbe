/*
 * Shows a drawable through one Matrix that every gesture edits. fit resets the matrix to the whole
 * picture whenever the drawable or the view size changes. Pinches and double taps call zoomBy,
 * which keeps the zoom field in step with the matrix, and drags translate the matrix directly.
 * Every change ends in apply, which pulls the picture back into place before passing the matrix to
 * setImageMatrix.
 */
package com.apps.intersofteagles.myherd.Commoners;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose picture fits the view and can be zoomed (pinch, or double tap) up to
 * MAX_ZOOM times and dragged while zoomed; it never leaves a gap at an edge it can cover.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 4f, DOUBLE_TAP_ZOOM = 2.5f;
    private final Matrix matrix = new Matrix();
    /**
     * Scale relative to the fitted size: 1 after fit and at most MAX_ZOOM. zoomBy relies on this
     * value matching the matrix's real scale.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are the distance moved since the last call, old position minus new, so
                // the picture moves by their negatives to follow the finger.
                matrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap toggles: from any zoom above 1 it returns to the fitted view,
                // otherwise it zooms 2.5 times around the tapped point.
                if (zoom > 1f) fit();
                else zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Shows the whole picture, centred, as large as the view allows.
     */
    private void fit() {
        Drawable d = getDrawable();
        // The gestureDetector check matters during construction. The superclass constructor can
        // set an image from XML and call this before this class's fields, the matrix included, are
        // assigned, and at that point the detector is still null.
        if (d == null || gestureDetector == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        // Example: a 500×500 picture in a 1000×800 view gets scale min(2, 1.6) = 1.6, becomes
        // 800×800 and is shifted 100 px right to centre it.
        matrix.postTranslate((getWidth() - scale * d.getIntrinsicWidth()) / 2, (getHeight() - scale * d.getIntrinsicHeight()) / 2);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float x, float y) {
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        // Scaling by target / zoom around the focus makes the total scale equal to target. At zoom
        // 3 a pinch factor of 2 is clamped to 4, so the matrix scales by 4/3; at zoom 4 any
        // further pinch scales by 1.
        matrix.postScale(target / zoom, target / zoom, x, y);
        zoom = target;
        apply();
    }

    /**
     * Centres the picture on an axis it does not fill, and else keeps its edges outside the view.
     */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        // Examples in a 1000 px view: a picture spanning 100 to 900 gets shift 0 because it is
        // already centred; one spanning 200 to 2200 moves by -200; one spanning -50 to 1950 stays
        // where it is.
        if (end - start <= size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}

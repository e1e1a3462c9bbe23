/*
 * Two matrices make up the image matrix: baseMatrix fits the drawable into the padded view, and
 * drawMatrix adds zoom and pan on top of it. Touches go to a ScaleGestureDetector and, when no
 * pinch is in progress, to a GestureDetector for taps, double taps and drags. Each change to
 * drawMatrix is followed by applyMatrix, which centres or clamps the image before it is shown; a
 * new drawable or size resets both matrices.
 */
package raldano.freightpublisher.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be zoomed: pinch to zoom (1x to 4x), double tap to switch
 * between 1x and 2x, drag to move a zoomed image.
 */
public class MatrixImageView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Rebuilt only by updateBase.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Holds only uniform scales and translations, so its X scale is the zoom level.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Scratch objects reused by getScale and applyMatrix on each call.
     */
    private final float[] values = new float[9];
    private final RectF rect = new RectF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public MatrixImageView(Context context) {
        this(context, null);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX makes ImageView draw with setImageMatrix instead of fitting the image itself.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is the change since the last event, so successive calls
                        // multiply into the total zoom.
                        zoomBy(detector.getScaleFactor(), detector.getFocusX(),
                                detector.getFocusY());
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true on down is needed for GestureDetector to report the later
                        // tap, double-tap and scroll events.
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // A tap counts as a click only once no second tap follows, so a double tap
                        // never clicks.
                        return performClick();
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Any zoom above 1x goes back to 1x, else it goes to 2x: at 3.0 the factor
                        // passed is 1/3, at 1.0 it is 2.
                        float target = getScale() > MIN_SCALE + 0.01f ? MIN_SCALE
                                : DOUBLE_TAP_SCALE;
                        zoomBy(target / getScale(), e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx,
                            float dy) {
                        // Returning false leaves drags on an unzoomed image unhandled.
                        if (!isZoomed()) {
                            return false;
                        }
                        // GestureDetector gives the distance as previous minus current position,
                        // hence the negation so the image follows the finger.
                        drawMatrix.postTranslate(-dx, -dy);
                        applyMatrix();
                        return true;
                    }
                });
    }

    /** Whether the image is zoomed in beyond fitting the view. */
    public boolean isZoomed() {
        // The small margin keeps a scale left just above 1 by float rounding from counting as
        // zoomed.
        return getScale() > MIN_SCALE + 0.01f;
    }

    /** The zoom relative to fitting the view. */
    public float getScale() {
        drawMatrix.getValues(values);
        // Only X is read, since zoomBy always scales both axes by the same factor.
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor can call this before this class's fields are initialised, so
        // drawMatrix may still be null here.
        if (drawMatrix != null) {
            updateBase();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size needs a new fit, and any zoom is dropped.
        updateBase();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event so it can track pointers; the gesture detector is
        // skipped during a pinch so two fingers do not also pan.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void zoomBy(float factor, float fx, float fy) {
        float scale = getScale();
        // Clamps the resulting scale and scales by the ratio to reach it: at 3.5 with factor 1.5
        // the target is 4 and f is about 1.14.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        float f = target / scale;
        // Scaling about the focus keeps the point under the fingers in place, before applyMatrix
        // may shift it.
        drawMatrix.postScale(f, f, fx, fy);
        applyMatrix();
    }

    /** Fits the drawable into the view, centred (as FIT_CENTER), and drops any zoom. */
    private void updateBase() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        // Resetting drawMatrix returns zoom to 1 and clears any pan.
        drawMatrix.reset();
        // With no drawable, no size yet or no intrinsic size, baseMatrix stays the identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0
                && d.getIntrinsicHeight() > 0) {
            // Keeps the aspect ratio: a 400x200 image in a 300x300 view scales by 0.75 to 300x150
            // and moves down 75.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, vw, vh), Matrix.ScaleToFit.CENTER);
        }
        // Needed so the reset matrices reach the view.
        applyMatrix();
    }

    /** Keeps the zoomed image over the view (no empty border while it is larger) and shows it. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null) {
            // Maps the drawable bounds through base then draw to find where the image lands.
            Matrix m = new Matrix(baseMatrix);
            m.postConcat(drawMatrix);
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            m.mapRect(rect);
            int vw = getWidth() - getPaddingLeft() - getPaddingRight();
            int vh = getHeight() - getPaddingTop() - getPaddingBottom();
            // The shift goes into drawMatrix, so the next gesture starts from the corrected
            // position.
            drawMatrix.postTranslate(correction(rect.left, rect.right, vw),
                    correction(rect.top, rect.bottom, vh));
        }
        // Rebuilt after the shift so the view gets the corrected matrix.
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(drawMatrix);
        setImageMatrix(m);
    }

    private static float correction(float start, float end, int size) {
        float len = end - start;
        if (len <= size) {
            // An image no larger than the view is centred: length 150 starting at 10 in size 300
            // shifts by 75 - 10 = 65.
            return (size - len) / 2 - start;
        }
        // A larger image is moved only when an edge leaves a gap: a start of 20 shifts by -20.
        if (start > 0) {
            return -start;
        }
        // In a view of 300, an end at 280 shifts by 20.
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}

package raldano.freightpublisher.widget.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Gallery;

import raldano.freightpublisher.widget.MatrixImageView;

/**
 * A Gallery that moves one item per fling. A horizontal drag over an image that is not zoomed
 * (MatrixImageView) scrolls the gallery; over a zoomed one it moves the image.
 */
@SuppressWarnings("deprecation")
public class UGallery extends Gallery {
    private final int touchSlop;
    private float downX;
    private float downY;

    public UGallery(Context context) {
        this(context, null);
    }

    public UGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * A gallery without width lays out nothing: Gallery would otherwise keep adding items of no
     * width for an endless adapter.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (r - l - getPaddingLeft() - getPaddingRight() <= 0) {
            return;
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean toLeft = e1 != null && e2.getX() > e1.getX();
        int keyCode = toLeft ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!(getSelectedView() instanceof MatrixImageView)) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                onTouchEvent(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() > 1 || selectedImageZoomed()) {
                    return false;
                }
                float dx = Math.abs(ev.getX() - downX);
                return dx > touchSlop && dx > Math.abs(ev.getY() - downY);
            default:
                return false;
        }
    }

    private boolean selectedImageZoomed() {
        return ((MatrixImageView) getSelectedView()).isZoomed();
    }
}

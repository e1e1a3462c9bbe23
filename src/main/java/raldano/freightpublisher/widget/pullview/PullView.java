/*
 * Turns vertical drags past either end of its scrollable content into pull-to-refresh gestures for
 * a header above it and a footer below it. The header and footer start at zero height.
 * onInterceptTouchEvent watches moves, and through startPull it takes over the gesture once the
 * content can scroll no further that way. After that, onTouchEvent sizes the pulled view to half
 * the finger's travel. The header and footer each keep a state of idle, waiting for release or
 * refreshing, and setHeaderState and setFooterState tell the callbacks about each change once. A
 * release past the threshold holds the view open and calls onRefresh until stopRefresh collapses
 * it.
 */
package raldano.freightpublisher.widget.pullview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical layout around one scrollable view (a list) with a pull-down header and a pull-up
 * footer. Pulling the list past its top (or bottom) by the threshold and releasing calls the
 * callback's onRefresh; stopRefresh ends it.
 */
public class PullView extends LinearLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_WAIT_RELEASE = 1;
    private static final int STATE_REFRESHING = 2;

    private HeaderViewCallback headerCallback;
    private FooterViewCallback footerCallback;
    private View header;
    private View footer;
    private View[] headerViews;
    private View[] footerViews;
    private int headerState = STATE_IDLE;
    private int footerState = STATE_IDLE;

    /**
     * Moves shorter than this start no pull, so small drags stay with the content.
     */
    private final int touchSlop;
    /**
     * 60 dp in pixels, truncated; that is 120 at density 2.
     */
    private final int threshold;
    /**
     * Reset to the point where a pull starts, so the pulled view grows from zero instead of
     * jumping by the slop.
     */
    private float downY;
    /** 1 while the header is pulled, -1 while the footer is, 0 otherwise. */
    private int pulling;

    public PullView(Context context) {
        this(context, null);
    }

    public PullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
    }

    public void setHeaderViewCallback(HeaderViewCallback callback) {
        if (header != null) {
            removeView(header);
        }
        headerCallback = callback;
        header = callback.getHeaderView(false);
        headerViews = callback.getViewsContaindInHeader(header);
        // Index 0 puts the header above the content; a height of 0 hides it until it is pulled.
        addView(header, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Called again after each add so the content keeps the weight that fills the space left
        // over.
        fillContent();
    }

    public void setFooterViewCallback(FooterViewCallback callback) {
        if (footer != null) {
            removeView(footer);
        }
        footerCallback = callback;
        footer = callback.getFooterView(false);
        footerViews = callback.getViewsContaindInFooterView(footer);
        // Appended as the last child, below the content.
        addView(footer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        fillContent();
    }

    /** Ends a running refresh or load and hides the header and footer. */
    public void stopRefresh() {
        // Only a refreshing view is collapsed, so calling this while nothing refreshes does
        // nothing. onStopRefresh comes after onStateIdle.
        if (headerState == STATE_REFRESHING) {
            setHeight(header, 0);
            setHeaderState(STATE_IDLE);
            headerCallback.onStopRefresh();
        }
        if (footerState == STATE_REFRESHING) {
            setHeight(footer, 0);
            setFooterState(STATE_IDLE);
            footerCallback.onStopRefresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on DOWN lets the content receive the touch, so taps and ordinary
                // scrolling still reach it.
                downY = ev.getY();
                pulling = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Once this returns true, the layout takes the rest of the gesture and the content
                // receives CANCEL.
                return startPull(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reached with no pull running when nothing below took the touch. The layout keeps the
        // gesture by returning true and starts a pull on a move, as interception would.
        if (pulling == 0) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downY = ev.getY();
                return true;
            }
            if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !startPull(ev)) {
                return true;
            }
        }
        // Half the travel, multiplied by the direction so both pulls give a positive height, and
        // clamped at 0 when the finger goes back past the start. For example, with threshold 120,
        // a header pull 300 px down gives 150 and waits for release; a footer pull 300 px up gives
        // (−300)·(−1)/2 = 150 as well.
        int distance = (int) Math.max(0, (ev.getY() - downY) * pulling / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (pulling > 0) {
                    setHeight(header, distance);
                    // Dropping under the threshold again returns to idle, so letting go there
                    // collapses the view without refreshing.
                    setHeaderState(distance >= threshold ? STATE_WAIT_RELEASE : STATE_IDLE);
                } else {
                    setHeight(footer, distance);
                    setFooterState(distance >= threshold ? STATE_WAIT_RELEASE : STATE_IDLE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            // CANCEL ends the pull like UP does, so the view never stays half open.
            case MotionEvent.ACTION_CANCEL:
                if (pulling > 0) {
                    release(header, headerState == STATE_WAIT_RELEASE, true);
                } else {
                    release(footer, footerState == STATE_WAIT_RELEASE, false);
                }
                pulling = 0;
                return true;
            default:
                return true;
        }
    }

    /** Starts pulling the header or footer when the move goes past the list's end. */
    private boolean startPull(MotionEvent ev) {
        // No new pull starts while either view refreshes, and the content scrolls as usual.
        if (headerState == STATE_REFRESHING || footerState == STATE_REFRESHING) {
            return false;
        }
        float dy = ev.getY() - downY;
        View content = getContent();
        // canScrollVertically(-1) being false means the content is at its top; with no content at
        // all, any drag past the slop pulls.
        if (dy > touchSlop && header != null
                && (content == null || !content.canScrollVertically(-1))) {
            pulling = 1;
        } else if (dy < -touchSlop && footer != null
                && (content == null || !content.canScrollVertically(1))) {
            pulling = -1;
        } else {
            return false;
        }
        downY = ev.getY();
        return true;
    }

    private void release(View view, boolean refresh, boolean isHeader) {
        // A refresh keeps the view open at the threshold height while it loads; otherwise the view
        // collapses to 0.
        setHeight(view, refresh ? threshold : 0);
        if (isHeader) {
            setHeaderState(refresh ? STATE_REFRESHING : STATE_IDLE);
            if (refresh) {
                // onRefresh comes after onStateRefreshing has been sent.
                headerCallback.onRefresh();
            }
        } else {
            setFooterState(refresh ? STATE_REFRESHING : STATE_IDLE);
            if (refresh) {
                footerCallback.onRefresh();
            }
        }
    }

    private void setHeaderState(int state) {
        // An unchanged state is ignored, so a long drag above the threshold sends
        // onStateWaitRelease only once.
        if (state == headerState) {
            return;
        }
        headerState = state;
        if (state == STATE_WAIT_RELEASE) {
            headerCallback.onStateWaitRelease(header, headerViews);
        } else if (state == STATE_REFRESHING) {
            headerCallback.onStateRefreshing(header, headerViews);
        } else {
            headerCallback.onStateIdle(header, headerViews);
        }
    }

    private void setFooterState(int state) {
        if (state == footerState) {
            return;
        }
        footerState = state;
        if (state == STATE_WAIT_RELEASE) {
            footerCallback.onStateWaitRelease(footer, footerViews);
        } else if (state == STATE_REFRESHING) {
            footerCallback.onStateRefreshing(footer, footerViews);
        } else {
            footerCallback.onStateIdle(footer, footerViews);
        }
    }

    private static void setHeight(View view, int height) {
        // The height is changed in place and the params are set back, which makes the view lay out
        // again.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /** The first child that is neither header nor footer. */
    private View getContent() {
        // The first child that is neither header nor footer counts as the content, whichever order
        // it was added in.
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v != header && v != footer) {
                return v;
            }
        }
        return null;
    }

    /** Lets the content take the height the header and footer leave. */
    private void fillContent() {
        View content = getContent();
        if (content != null) {
            // Height 0 with weight 1 lets the content fill what the header and footer leave; its
            // previous layout params are replaced.
            content.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
    }
}

package raldano.freightpublisher.widget.pullview;

import android.view.View;

/**
 * Supplies PullView's pull-down header and follows its states.
 */
public interface HeaderViewCallback {
    /** The header view; autoCreateViewByCode is false when PullView asks for it. */
    View getHeaderView(boolean autoCreateViewByCode);

    /** The views inside the header that the state calls hand back. */
    View[] getViewsContaindInHeader(View header);

    /** Pulled far enough: releasing refreshes. */
    void onStateWaitRelease(View header, View[] views);

    void onStateRefreshing(View header, View[] views);

    void onStateIdle(View header, View[] views);

    /** Released past the threshold: load afresh, then call PullView.stopRefresh. */
    void onRefresh();

    /** The refresh ended (PullView.stopRefresh). */
    void onStopRefresh();
}

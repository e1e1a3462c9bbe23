package raldano.freightpublisher.widget.pullview;

import android.view.View;

/**
 * Supplies PullView's pull-up footer and follows its states.
 */
public interface FooterViewCallback {
    /** The footer view; autoCreateViewByCode is false when PullView asks for it. */
    View getFooterView(boolean autoCreateViewByCode);

    /** The views inside the footer that the state calls hand back. */
    View[] getViewsContaindInFooterView(View footer);

    /** Pulled far enough: releasing loads more. */
    void onStateWaitRelease(View footer, View[] views);

    void onStateRefreshing(View footer, View[] views);

    void onStateIdle(View footer, View[] views);

    /** Released past the threshold: load more, then call PullView.stopRefresh. */
    void onRefresh();

    /** The loading ended (PullView.stopRefresh). */
    void onStopRefresh();
}

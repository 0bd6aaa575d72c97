package dev.seltadex.libs.actionbarpulltorefresh;

import android.view.View;

/**
 * Pull-to-refresh for scrollable views. The list screens refresh through the support
 * SwipeRefreshLayout, so what remains here is the contract a {@link ViewDelegate} fulfils: telling
 * whether its kind of view is scrolled to its top or bottom edge.
 */
public class PullToRefreshAttacher {

    public static abstract class ViewDelegate {

        public abstract boolean isScrolledToTop(View view);

        public abstract boolean isScrolledToBottom(View view);
    }
}

/*
 * Tells the pull-to-refresh attacher whether an AbsListView rests at its top or bottom edge. An
 * empty list counts as both. Top means position 0 is visible and the first child's top is not
 * above the list's top edge. Bottom means the last adapter position is visible and the last
 * child's bottom is within getHeight(). When the edge position is visible but no child view
 * exists, the answer is false.
 */
package dev.seltadex.libs.actionbarpulltorefresh;

import android.view.View;
import android.widget.AbsListView;

/**
 * ViewDelegate which allows the PullToRefresh class to support {@link AbsListView}s
 */
public class AbsListViewDelegate extends PullToRefreshAttacher.ViewDelegate {

    /**
     * Names the view type this delegate casts its View argument to.
     */
    public static final Class<AbsListView> SUPPORTED_VIEW_CLASS = AbsListView.class;

    @Override
    public boolean isScrolledToTop(View view) {
        final AbsListView absListView = (AbsListView) view;
        boolean scrolledToTop;
        if (absListView.getCount() == 0) {
            scrolledToTop = true;
        } else if (absListView.getFirstVisiblePosition() == 0) {
            final View firstVisibleChild = absListView.getChildAt(0);
            if (firstVisibleChild != null) {
                // A first child scrolled partly out of view, for example top = -12, still gives
                // false, so the list is not treated as at the top.
                scrolledToTop = firstVisibleChild.getTop() >= 0;
            } else {
                scrolledToTop = false;
            }
        } else {
            scrolledToTop = false;
        }
        return scrolledToTop;
    }

    @Override
    public boolean isScrolledToBottom(View view) {
        final AbsListView absListView = (AbsListView) view;
        boolean scrolledToBottom;
        if (absListView.getCount() == 0) {
            scrolledToBottom = true;
        } else if (absListView.getLastVisiblePosition() == absListView.getAdapter().getCount() - 1) {
            // The last child's bottom must be at or above the list's bottom edge.
            final View lastVisibleChild = absListView.getChildAt(absListView.getChildCount() - 1);
            scrolledToBottom = lastVisibleChild != null && lastVisibleChild.getBottom() <= absListView.getHeight();
        } else {
            scrolledToBottom = false;
        }
        return scrolledToBottom;
    }
}

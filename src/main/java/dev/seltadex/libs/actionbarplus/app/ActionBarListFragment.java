package dev.seltadex.libs.actionbarplus.app;

import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

/**
 * A support list fragment for subclasses that inflate their own layout. The layout holds a
 * {@code ListView} {@code @android:id/list} and, where used, a {@code TextView}
 * {@code @android:id/empty} (the list shows it while it has no rows), a {@code @id/progressContainer}
 * and a {@code @id/listContainer} around the list and its empty text. {@link #setListShown} swaps
 * the last two, which the stock ListFragment refuses to do for a custom layout.
 */
public class ActionBarListFragment extends ListFragment {

    public ActionBarActivity getActionBarActivity() {
        return (ActionBarActivity) getActivity();
    }

    @Override
    public void setEmptyText(CharSequence text) {
        View root = getView();
        View empty = root == null ? null : root.findViewById(android.R.id.empty);
        if (empty instanceof TextView) {
            ((TextView) empty).setText(text);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        showList(shown, true);
    }

    @Override
    public void setListShownNoAnimation(boolean shown) {
        showList(shown, false);
    }

    private void showList(boolean shown, boolean animate) {
        View root = getView();
        if (root == null) {
            return;
        }
        View list = ActionBarContentFragment.findByName(root, "listContainer");
        if (list == null) {
            list = root.findViewById(android.R.id.list);
        }
        ActionBarContentFragment.swap(ActionBarContentFragment.findProgress(root), list, shown,
                animate && root.getWindowToken() != null);
    }
}

package dev.seltadex.libs.actionbarplus.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A support fragment that shows a progress view until its content is ready.
 * <p>
 * {@link #onCreateView} builds a frame holding a progress view ({@code @android:id/progress},
 * shown first) and an empty content container ({@code @android:id/content}) into which subclasses
 * add their layout. A subclass that inflates its own layout instead gives it a
 * {@code @android:id/content} view and a {@code @id/progressContainer} view;
 * {@link #setContentShown} finds them by id in {@link #getView()}.
 */
public class ActionBarContentFragment extends Fragment {

    public ActionBarActivity getActionBarActivity() {
        return (ActionBarActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        FrameLayout progress = new FrameLayout(context);
        progress.setId(android.R.id.progress);
        progress.addView(new ProgressBar(context), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        root.addView(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout content = new FrameLayout(context);
        content.setId(android.R.id.content);
        content.setVisibility(View.GONE);
        root.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return root;
    }

    /** {@code false} shows the progress view, {@code true} the content. */
    public void setContentShown(boolean shown) {
        View root = getView();
        if (root != null) {
            swap(findProgress(root), root.findViewById(android.R.id.content), shown,
                    root.getWindowToken() != null);
        }
    }

    /**
     * The fragment's own progress view: the built frame's first child comes before any nested
     * fragment's, so it is found first; a custom layout's is found by name.
     */
    static View findProgress(View root) {
        View progress = root.findViewById(android.R.id.progress);
        return progress != null ? progress : findByName(root, "progressContainer");
    }

    /** A view of the app's layout, by the name of its id (this library has no R class). */
    static View findByName(View root, String name) {
        Context context = root.getContext();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id == 0 ? null : root.findViewById(id);
    }

    static void swap(View progress, View content, boolean shown, boolean animate) {
        show(progress, !shown, animate);
        show(content, shown, animate);
    }

    private static void show(View view, boolean visible, boolean animate) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (view == null || view.getVisibility() == visibility) {
            return;
        }
        if (animate) {
            view.startAnimation(AnimationUtils.loadAnimation(view.getContext(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        } else {
            view.clearAnimation();
        }
        view.setVisibility(visibility);
    }
}

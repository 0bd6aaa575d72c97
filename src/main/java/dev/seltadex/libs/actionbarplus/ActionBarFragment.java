package dev.seltadex.libs.actionbarplus;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

/**
 * A support fragment hosted by an AppCompat activity.
 */
public class ActionBarFragment extends Fragment {

    public ActionBarActivity getActionBarActivity() {
        return (ActionBarActivity) getActivity();
    }
}

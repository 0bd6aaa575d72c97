package dev.seltadex.libs.actionbarplus.app;

import android.support.v4.app.DialogFragment;

/**
 * A support dialog fragment hosted by an AppCompat activity.
 */
public class ActionBarDialogFragment extends DialogFragment {
}

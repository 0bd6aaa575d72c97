/*
 * Fills the dialog's custom-view slot with a horizontal row made of an indeterminate spinner and
 * then the message read back from the arguments. The row has 16 dp of padding on every side and 16
 * dp between the spinner and the text. No title or buttons are set, so BaseDialogFragment.Builder
 * adds neither.
 */
package dev.seltadex.libs.actionbarplus.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * An indeterminate progress spinner with a message.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String ARG_MESSAGE = "message";

    public static ProgressDialogBuilder createBuilder(Context context, FragmentManager fm) {
        return new ProgressDialogBuilder(fm);
    }

    @Override
    protected Builder build(Builder builder) {
        Context context = builder.context;
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        message.setPadding(pad, 0, 0, 0);
        Bundle args = getArguments();
        // Missing arguments or a missing message give an empty text view.
        message.setText(args != null ? args.getCharSequence(ARG_MESSAGE) : null);
        layout.addView(message);
        return builder.setView(layout);
    }

    public static class ProgressDialogBuilder extends BaseDialogBuilder {

        ProgressDialogBuilder(FragmentManager fm) {
            // Every progress dialog is added under the tag "progress_dialog", so findFragmentByTag
            // can find it again.
            super(fm, "progress_dialog");
        }

        @Override
        BaseDialogFragment create() {
            return new ProgressDialogFragment();
        }

        public ProgressDialogBuilder setMessage(CharSequence message) {
            mArguments.putCharSequence(ARG_MESSAGE, message);
            return this;
        }
    }
}

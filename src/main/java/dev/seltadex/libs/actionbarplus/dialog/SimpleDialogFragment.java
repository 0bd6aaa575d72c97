/*
 * Turns the arguments written by SimpleDialogBuilder back into a Builder: the title and message as
 * given, a positive button that is always present, and a negative button only when its text was
 * set. Both buttons call onButtonClicked with true or false, which reports to the listener and
 * then dismisses. Cancel, request code and target settings come from the inherited
 * BaseDialogBuilder.
 */
package dev.seltadex.libs.actionbarplus.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A dialog with title, message and buttons from its arguments. Without a positive button text it
 * still has an "OK" button, so the listener always hears from it. Subclasses may build their own
 * content instead.
 */
public class SimpleDialogFragment extends BaseDialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON = "positive_button";
    private static final String ARG_NEGATIVE_BUTTON = "negative_button";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fm) {
        return new SimpleDialogBuilder(fm);
    }

    @Override
    protected Builder build(Builder builder) {
        // Falls back to Bundle.EMPTY when there are no arguments, so each lookup below just
        // returns null.
        Bundle args = getArguments() != null ? getArguments() : Bundle.EMPTY;
        CharSequence positive = args.getCharSequence(ARG_POSITIVE_BUTTON);
        CharSequence negative = args.getCharSequence(ARG_NEGATIVE_BUTTON);
        // A null title or message makes Builder.create leave that view out.
        builder.setTitle(args.getCharSequence(ARG_TITLE));
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        // Example: with no positive text set, the label is the platform's localized OK string.
        builder.setPositiveButton(positive != null ? positive : getText(android.R.string.ok),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonClicked(true);
                    }
                });
        // Without negative text the dialog shows a single button.
        if (negative != null) {
            builder.setNegativeButton(negative, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClicked(false);
                }
            });
        }
        return builder;
    }

    public static class SimpleDialogBuilder extends BaseDialogBuilder {

        SimpleDialogBuilder(FragmentManager fm) {
            // All simple dialogs share the tag "simple_dialog" in their fragment manager.
            super(fm, "simple_dialog");
        }

        @Override
        BaseDialogFragment create() {
            return new SimpleDialogFragment();
        }

        public SimpleDialogBuilder setTitle(CharSequence title) {
            mArguments.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            mArguments.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(CharSequence text) {
            mArguments.putCharSequence(ARG_POSITIVE_BUTTON, text);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(CharSequence text) {
            mArguments.putCharSequence(ARG_NEGATIVE_BUTTON, text);
            return this;
        }
    }
}

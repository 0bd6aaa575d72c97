/*
 * Builds dialog content from plain views instead of the platform's dialog layout. onCreate drops
 * the window title, onCreateView has the subclass's build fill a Builder and returns the Builder's
 * view, and onCreateDialog applies the touch-outside setting from the arguments. Settings travel
 * in the fragment's arguments Bundle and its target fragment, which a BaseDialogBuilder fills
 * before showing, so they outlive a recreation of the fragment. Button clicks go to
 * onButtonClicked, which picks the listener and the request code and then dismisses.
 */
package dev.seltadex.libs.actionbarplus.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A dialog whose content view is made by {@link #build(Builder)}: title, message, custom view and
 * buttons. {@link #onCreateView} returns that content, so subclasses find their views in
 * {@code onViewCreated}. Dialogs are shown through a {@link BaseDialogBuilder}.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Argument keys shared by the builders and the dialog they show; subclasses put their own keys
     * into the same Bundle.
     */
    static final String ARG_REQUEST_CODE = "request_code";
    static final String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "cancelable_on_touch_outside";

    /** Hears a button click, with the dialog's request code. */
    public interface SimpleDialogListener {
        void onPositiveButtonClicked(int requestCode);

        void onNegativeButtonClicked(int requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title because the Builder draws its own title inside the content; theme 0
        // keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getArguments();
        // Applied only when the builder asked for it; otherwise the dialog keeps the platform
        // default.
        if (args != null && args.containsKey(ARG_CANCELABLE_ON_TOUCH_OUTSIDE)) {
            dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(inflater.getContext())).create();
    }

    /**
     * Subclasses set the title, message, view or buttons on the given Builder and return it for
     * create().
     */
    protected abstract Builder build(Builder initialBuilder);

    /**
     * Tells the listener, the target fragment if it is one, else the host activity, and closes
     * the dialog. The code is the target's request code when there is a target.
     */
    void onButtonClicked(boolean positive) {
        Fragment target = getTargetFragment();
        Bundle args = getArguments();
        // Example: after setTargetFragment(f, 7) the code is 7; with no target and
        // setRequestCode(3) it is 3; with neither it is -1.
        int requestCode = target != null ? getTargetRequestCode()
                : args != null ? args.getInt(ARG_REQUEST_CODE, -1) : -1;
        SimpleDialogListener listener = null;
        // With no listener at all the click goes unreported, but the dialog still closes below.
        if (target instanceof SimpleDialogListener) {
            listener = (SimpleDialogListener) target;
        } else if (getActivity() instanceof SimpleDialogListener) {
            listener = (SimpleDialogListener) getActivity();
        }
        if (listener != null) {
            if (positive) {
                listener.onPositiveButtonClicked(requestCode);
            } else {
                listener.onNegativeButtonClicked(requestCode);
            }
        }
        dismiss();
    }

    /** Gathers what the dialog shows and lays it out: title, scrolling body, then buttons. */
    public static class Builder {
        final Context context;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence mPositiveText;
        private CharSequence mNegativeText;
        private View.OnClickListener mPositiveListener;
        private View.OnClickListener mNegativeListener;

        Builder(Context context) {
            this.context = context;
        }

        Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        View create() {
            // 16 dp in pixels; at density 1.5 this gives 24 px, and at 2.0 it gives 32 px.
            int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            if (mTitle != null) {
                // A null title leaves out the title view altogether rather than adding an empty
                // one.
                root.addView(text(mTitle, android.R.style.TextAppearance_Large, pad));
            }
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            if (mMessage != null) {
                body.addView(text(mMessage, android.R.style.TextAppearance_Medium, pad));
            }
            if (mView != null) {
                body.addView(mView);
            }
            ScrollView scroll = new ScrollView(context);
            scroll.addView(body);
            // Weighted, so a long message scrolls and the buttons stay on screen.
            root.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            // The button row is left out when neither button has text.
            if (mPositiveText != null || mNegativeText != null) {
                LinearLayout buttons = new LinearLayout(context);
                buttons.setGravity(Gravity.END);
                // Negative first, then positive, in an end-aligned row, so the positive button
                // sits at the end edge.
                addButton(buttons, mNegativeText, mNegativeListener);
                addButton(buttons, mPositiveText, mPositiveListener);
                root.addView(buttons);
            }
            return root;
        }

        private TextView text(CharSequence text, int appearance, int pad) {
            TextView view = new TextView(context);
            view.setTextAppearance(context, appearance);
            // There is no bottom padding, so the gap between stacked texts comes only from the
            // next view's top padding.
            view.setPadding(pad, pad, pad, 0);
            view.setText(text);
            return view;
        }

        private void addButton(LinearLayout buttons, CharSequence text, View.OnClickListener listener) {
            if (text != null) {
                // Styled with the theme's button-bar button style.
                Button button = new Button(context, null, android.R.attr.buttonBarButtonStyle);
                button.setText(text);
                // A null listener leaves a button that does nothing when tapped.
                button.setOnClickListener(listener);
                buttons.addView(button);
            }
        }
    }

    /**
     * Collects the dialog's settings into its arguments and shows it in the given manager.
     */
    public static abstract class BaseDialogBuilder {
        /**
         * Package-visible so that subclass builders write their own keys into the same Bundle that
         * show() hands over.
         */
        final Bundle mArguments = new Bundle();
        private final FragmentManager mFragmentManager;
        private final String mTag;
        /**
         * Defaults to true; it is applied to the fragment in show() rather than stored in the
         * arguments.
         */
        private boolean mCancelable = true;
        private Fragment mTargetFragment;
        private int mTargetRequestCode;

        BaseDialogBuilder(FragmentManager fragmentManager, String tag) {
            mFragmentManager = fragmentManager;
            mTag = tag;
        }

        abstract BaseDialogFragment create();

        public BaseDialogBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public BaseDialogBuilder setCancelableOnTouchOutside(boolean cancelable) {
            // Stored only when this is called, so onCreateDialog can tell "not set" apart from
            // false.
            mArguments.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, cancelable);
            return this;
        }

        public BaseDialogBuilder setRequestCode(int requestCode) {
            mArguments.putInt(ARG_REQUEST_CODE, requestCode);
            return this;
        }

        /** The target fragment hears the buttons before the host activity does. */
        public BaseDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
            // Kept in fields and passed on with setTargetFragment in show(), since a fragment
            // cannot be put into the Bundle.
            mTargetFragment = fragment;
            mTargetRequestCode = requestCode;
            return this;
        }

        public DialogFragment show() {
            BaseDialogFragment fragment = create();
            // The arguments are set before showing so that build() and onCreateDialog can read
            // them.
            fragment.setArguments(mArguments);
            if (mTargetFragment != null) {
                fragment.setTargetFragment(mTargetFragment, mTargetRequestCode);
            }
            fragment.setCancelable(mCancelable);
            // show() commits a fragment transaction, so the dialog appears later; the returned
            // fragment has no view yet.
            fragment.show(mFragmentManager, mTag);
            return fragment;
        }
    }
}

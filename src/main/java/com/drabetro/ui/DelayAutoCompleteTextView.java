package com.drabetro.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

/**
 * Starts filtering only after the user pauses typing; each keystroke restarts the wait. The
 * loading indicator shows from the keystroke until the filter results arrive.
 */
public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    private static final int MESSAGE_TEXT_CHANGED = 100;
    private static final int DELAY_MILLIS = 600;

    private ProgressBar mLoadingIndicator;

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Filters the text as it is now; it may have become too short meanwhile.
            if (enoughToFilter()) {
                DelayAutoCompleteTextView.super.performFiltering(getText(), msg.arg1);
            } else if (mLoadingIndicator != null) {
                mLoadingIndicator.setVisibility(View.GONE);
            }
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, keyCode, 0), DELAY_MILLIS);
    }

    @Override
    public void onFilterComplete(int count) {
        // Stays visible while a newer keystroke still waits for its filter.
        if (mLoadingIndicator != null && !mHandler.hasMessages(MESSAGE_TEXT_CHANGED)) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}

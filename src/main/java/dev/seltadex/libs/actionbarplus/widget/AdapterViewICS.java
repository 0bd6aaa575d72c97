package dev.seltadex.libs.actionbarplus.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * An adapter view with one selected position, like the platform's AdapterView, that reports
 * selections through its own {@link OnItemSelectedListener} with itself as parent.
 * <p>
 * Every change of the selected position is reported once, shortly after it happens (posted to the
 * view's queue): user choices, {@link #setSelection(int)} calls, and the first item that a new
 * adapter selects. Subclasses lay out the views; {@link #getSelectedView()} defaults to the first
 * child.
 */
public abstract class AdapterViewICS<T extends Adapter> extends ViewGroup {

    public static final int INVALID_POSITION = -1;

    public interface OnItemSelectedListener {
        void onItemSelected(AdapterViewICS<?> parent, View view, int position, long id);

        void onNothingSelected(AdapterViewICS<?> parent);
    }

    private T mAdapter;
    private int mSelectedPosition = INVALID_POSITION;
    private int mReportedPosition = INVALID_POSITION;
    private OnItemSelectedListener mOnItemSelectedListener;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged();
        }

        @Override
        public void onInvalidated() {
            dataChanged();
        }
    };

    private final Runnable mSelectionNotifier = new Runnable() {
        @Override
        public void run() {
            fireOnSelected();
        }
    };

    public AdapterViewICS(Context context) {
        super(context);
    }

    public AdapterViewICS(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterViewICS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public T getAdapter() {
        return mAdapter;
    }

    public void setAdapter(T adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mDataSetObserver);
        }
        mSelectedPosition = INVALID_POSITION;
        dataChanged();
    }

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public final OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    public Object getSelectedItem() {
        return mSelectedPosition == INVALID_POSITION ? null : mAdapter.getItem(mSelectedPosition);
    }

    public View getSelectedView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** Selects the item at position (out of range: nothing) and reports the change. */
    public void setSelection(int position) {
        mSelectedPosition = position >= 0 && position < getCount() ? position : INVALID_POSITION;
        selectionChanged();
    }

    /** An empty adapter selects nothing; otherwise a lost or missing selection becomes item 0. */
    private void dataChanged() {
        int count = getCount();
        if (mSelectedPosition >= count || mSelectedPosition == INVALID_POSITION) {
            mSelectedPosition = count > 0 ? 0 : INVALID_POSITION;
        }
        selectionChanged();
    }

    private void selectionChanged() {
        requestLayout();
        invalidate();
        removeCallbacks(mSelectionNotifier);
        post(mSelectionNotifier);
    }

    private void fireOnSelected() {
        if (mReportedPosition == mSelectedPosition) {
            return;
        }
        mReportedPosition = mSelectedPosition;
        if (mOnItemSelectedListener == null) {
            return;
        }
        if (mSelectedPosition == INVALID_POSITION) {
            mOnItemSelectedListener.onNothingSelected(this);
        } else {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
                    mAdapter.getItemId(mSelectedPosition));
        }
    }
}

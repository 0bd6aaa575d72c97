/*
 * Wraps a platform spinner inside an AdapterViewICS so that code written against the ICS listener
 * interface gets the selection events. The selection moves both ways. Calls on this view set the
 * superclass position first and then push it into the inner spinner. A user's pick in the inner
 * spinner is copied back through the superclass, which posts the report. The inner spinner is
 * measured to the given specs plus this view's padding, and laid out to fill the view inside that
 * padding.
 */
package com.drabetro.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import dev.seltadex.libs.actionbarplus.widget.AdapterViewICS;

/**
 * Dropdown spinner that reports selections through AdapterViewICS.OnItemSelectedListener, with
 * itself as the parent. The dropdown is a platform spinner held as the only child; its choices
 * and the calls below keep the selection of both in step, and AdapterViewICS reports the changes.
 */
public class Spinner extends AdapterViewICS<SpinnerAdapter> {

    private final android.widget.Spinner mSpinner;

    public Spinner(Context context) {
        this(context, null);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpinner = new android.widget.Spinner(context);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Breaks the echo: after setSelection or setAdapter has moved both views to the
                // same position, the inner spinner's own callback for that position changes
                // nothing.
                if (position != getSelectedItemPosition()) {
                    Spinner.super.setSelection(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Added with requestLayout suppressed, since the constructor runs before the view is
        // attached; index -1 appends it after any other children.
        addViewInLayout(mSpinner, -1, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT), true);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        mSpinner.setAdapter(adapter);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        mSpinner.setSelection(position);
    }

    public void setSelection(int position, boolean animate) {
        super.setSelection(position);
        mSpinner.setSelection(position, animate);
    }

    @Override
    public View getSelectedView() {
        return mSpinner.getSelectedView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mSpinner, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(
                resolveSize(mSpinner.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(mSpinner.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mSpinner.layout(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
    }
}

/*
 * Picks a time of day in a TimePickerDialog that opens at the current hour and minute and writes
 * the chosen time into a calendar copied from the creation moment. On dismissal it passes that
 * calendar in a bundle to a listener taken from the parent fragment or, failing that, the
 * activity. The bundle is sent even if no time was set, in which case the calendar still holds the
 * creation time.
 */
package com.drabetro.ride;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.drabetro.misc.Utils;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
        TimePickerDialog.OnTimeSetListener {
    private int mHour;
    private int mMinute;

    /**
     * Reused across dismissals, so later sends overwrite the same keys.
     */
    private Bundle bundle = new Bundle();
    private Calendar selectedCalendar;


    private Utils.OnPickerInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);
        // A copy, so later changes from onTimeSet leave c untouched; date, seconds and
        // milliseconds stay those of creation.
        selectedCalendar = (Calendar) c.clone();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // false selects the 12-hour display.
        return new TimePickerDialog(getActivity(), this, mHour, mMinute, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Try to get the listener from the parent fragment or the container Activity
        try {
            // A null parent casts to null and falls through to the activity; a parent of the wrong
            // type throws and is skipped.
            mListener = (Utils.OnPickerInteractionListener) getParentFragment();
        } catch (ClassCastException e) {
            // Ignore and keep going.
        }

        if (mListener == null) {
            try {
                mListener = (Utils.OnPickerInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() +
                        " must implement OnPickerInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a dismissal after detaching sends nothing.
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mListener != null) {
            // Type 1 tells the listener this bundle came from the time picker.
            bundle.putInt("bundle_picker_type", 1);
            bundle.putSerializable("bundle_calendar", selectedCalendar);
            mListener.onPickerInteraction(bundle);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute change, so the date stays the one from onCreate.
        selectedCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        selectedCalendar.set(Calendar.MINUTE, minute);
    }
}

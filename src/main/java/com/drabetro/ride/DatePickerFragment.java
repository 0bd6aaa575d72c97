package com.drabetro.ride;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.drabetro.misc.Utils;

import java.util.Calendar;

/**
 * Date picker that hands the chosen date to a listener when the dialog closes (picker type 0).
 * The date twin of TimePickerFragment.
 */
public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    private Bundle bundle = new Bundle();
    private Calendar selectedCalendar;

    private Utils.OnPickerInteractionListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at today; only year, month and day are changed later.
        selectedCalendar = Calendar.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(getActivity(), this, selectedCalendar.get(Calendar.YEAR),
                selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent fragment first, then the host activity.
        if (getParentFragment() instanceof Utils.OnPickerInteractionListener) {
            mListener = (Utils.OnPickerInteractionListener) getParentFragment();
        } else if (activity instanceof Utils.OnPickerInteractionListener) {
            mListener = (Utils.OnPickerInteractionListener) activity;
        } else {
            throw new ClassCastException(activity.toString() +
                    " must implement OnPickerInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reports on every dismissal, like TimePickerFragment; on cancel the date stays today.
        if (mListener != null) {
            bundle.putInt("bundle_picker_type", 0);
            bundle.putSerializable("bundle_calendar", selectedCalendar);
            mListener.onPickerInteraction(bundle);
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        selectedCalendar.set(year, monthOfYear, dayOfMonth);
    }
}

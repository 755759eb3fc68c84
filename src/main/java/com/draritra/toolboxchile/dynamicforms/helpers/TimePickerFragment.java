/*
 * Dialog fragment that lets the user pick a time, starting at the current hour and minute, and
 * writes it as HH:mm into an EditText of the hosting activity. The view id of that EditText
 * arrives as the argument "editTextId". The picker's face follows the device's 12/24-hour setting,
 * but the written text always uses the 0-23 hour the picker reports.
 */
package com.draritra.toolboxchile.dynamicforms.helpers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    int idEditText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        idEditText = bundle.getInt("editTextId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        return new TimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute){
        // The lookup goes through the activity, so the EditText must be part of the activity's
        // layout.
        EditText editText = (EditText)getActivity().findViewById(idEditText);
        // Each later check overwrites time, so the last matching case wins. For example, 9 and 5
        // pass all three checks and end as "09:05", 14 and 5 give "14:05", and 9 and 30 give
        // "09:30".
        String time = hour + ":" + minute;
        if(hour < 10){
            time = "0"+hour +
                    ":" + minute;
        }
        if(minute < 10){
            time = hour +
                    ":0" + minute;
        }
        if (hour < 10 && minute < 10){
            time = "0"+hour +
                    ":0" + minute;
        }
        editText.setText(time);
    }
}

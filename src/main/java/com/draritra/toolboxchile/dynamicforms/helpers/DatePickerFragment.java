/*
 * Dialog fragment that lets the user pick a date, starting at today, and writes it as dd-MM-yyyy
 * into an EditText of the hosting activity. The view id of that EditText must be passed as the
 * argument "editTextId" before the fragment is shown.
 */
package com.draritra.toolboxchile.dynamicforms.helpers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

    int idEditText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // getArguments returns null when no arguments were set, and then this line throws. A
        // missing key reads as 0.
        idEditText = bundle.getInt("editTextId");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The lookup goes through the activity, not this fragment, so the EditText must be part of
        // the activity's view hierarchy.
        EditText editText = (EditText) getActivity().findViewById(idEditText);
        // DatePicker months are zero-based
        month = month + 1;
        String dayText = "" + day;
        String monthText = "" + month;
        // Pads day and month to two digits. For example, day 5 and picker month 2 (3 after the
        // shift above) give "05-03-" followed by the year.
        if(day < 10){
            dayText = "0" + day;
        }
        if(month < 10){
            monthText = "0" + month;
        }

        editText.setText(dayText + "-" + monthText + "-" + year);
    }
}

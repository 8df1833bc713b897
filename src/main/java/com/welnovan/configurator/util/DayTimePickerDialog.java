/*
 * Shows a time picker whose minute wheel moves in 10-minute slots. The wheel holds slot indices 0
 * to 5, displayed as "00" to "50". Minutes are divided by 10 on the way in and multiplied by 10 on
 * the way out. Once the dialog is attached, reflection on the platform's internal resource IDs
 * finds the picker and its minute wheel. The positive button then reports the scaled time to the
 * listener kept here, not to the superclass.
 */
package com.welnovan.configurator.util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DayTimePickerDialog extends TimePickerDialog {

    private static final int TIME_PICKER_INTERVAL = 10;

    private final OnTimeSetListener mTimeSetListener;
    private TimePicker mTimePicker;

    public DayTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView) {
        // The superclass gets a null listener, so only onClick here reports the time. The minute
        // becomes a slot index, e.g. 37 / 10 = 3, which is shown as "30".
        super(context, THEME_HOLO_LIGHT, null, hourOfDay, minute/TIME_PICKER_INTERVAL, is24HourView);

        mTimeSetListener = listener;
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        // Must be called after onAttachedToWindow has found the picker, since mTimePicker is set
        // only there.
        mTimePicker.setCurrentHour(hourOfDay);

        mTimePicker.setCurrentMinute(minuteOfHour/TIME_PICKER_INTERVAL);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (mTimeSetListener != null && mTimePicker != null) {
                    // Turns the slot index back into minutes, e.g. slot 4 becomes 40.
                    mTimeSetListener.onTimeSet(mTimePicker,
                            mTimePicker.getCurrentHour(),
                            mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
                }
                break;

            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            Class<?> classForId = Class.forName("com.android.internal.R$id");
            Field timePickerField = classForId.getField("timePicker");
            mTimePicker = findViewById(timePickerField.getInt(null));
            Field mNumberPickerField = classForId.getField("minute");
            NumberPicker mMinuteSpinner = mTimePicker.findViewById(mNumberPickerField.getInt(null));
            mMinuteSpinner.setMinValue(0);
            // The wheel has six slots, so the highest index is 60 / 10 - 1 = 5.
            mMinuteSpinner.setMaxValue(60/TIME_PICKER_INTERVAL - 1);
            List<String> displayedValues = new ArrayList<>();
            for(int i=0;i<60;i+= TIME_PICKER_INTERVAL){
                displayedValues.add(String.format("%02d", i));
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

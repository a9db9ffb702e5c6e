/*
 * Drives the hour and minute pickers of the timer wheel and checks that its change listener
 * reports the picked time both as text and as a count of minutes. The hour picker is set first,
 * and then a typed minute value is committed, which fires the listener.
 */
package com.talverix.musicplayerapp.WheelPicker.widget;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.NumberPicker;

import com.talverix.musicplayerapp.WheelPicker.core.BaseWheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WheelTimePicker_timerTest {
    /**
     * Both fields are filled in by the wheel's listener and keep their defaults if onWheelSelected
     * is never called.
     */
    private String picked;
    private int pickedIndex;

    @Test
    public void reportsThePickedTimeAsHoursAndMinutes() {
        WheelTimePicker_timer wheel = new WheelTimePicker_timer(RuntimeEnvironment.getApplication(), null);
        wheel.setOnWheelChangeListener(new BaseWheelView.OnWheelChangeListener() {
            @Override
            public void onWheelScrollStateChanged(int state) {
            }

            @Override
            public void onWheelSelected(int index, String data) {
                pickedIndex = index;
                picked = data;
            }
        });
        ((NumberPicker) wheel.getChildAt(0)).setValue(1);
        // Child 0 is the hour picker, already set to 1, and child 2 is the minute picker, whose
        // first child is its text field.
        NumberPicker minutes = (NumberPicker) wheel.getChildAt(2);
        EditText minutesInput = (EditText) minutes.getChildAt(0);

        minutesInput.setText("30");
        // Calling the field's focus listener with false, as happens when the field loses focus,
        // makes the picker take the typed 30 as its value, and that fires the wheel's listener.
        minutesInput.getOnFocusChangeListener().onFocusChange(minutesInput, false);

        assertEquals("01:30", picked);
        // The index counts minutes: 1 hour × 60 + 30 = 90.
        assertEquals(90, pickedIndex);
    }
}

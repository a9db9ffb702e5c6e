package com.talverix.musicplayerapp.WheelPicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.talverix.musicplayerapp.WheelPicker.core.BaseWheelView;

import java.util.Locale;

/**
 * The sleep timer's wheel: an hours wheel (0 to 11) and a minutes wheel (0 to 59). Each pick is
 * reported as "hh:mm", the time the timer runs, and as its index hours * 60 + minutes. Hours stop
 * at 11 because the timer reads the value with the 12-hour pattern "hh", where 12 means 0.
 */
public class WheelTimePicker_timer extends BaseWheelView {
    private final NumberPicker hours;
    private final NumberPicker minutes;

    public WheelTimePicker_timer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        hours = addWheel(11);
        TextView separator = new TextView(context);
        separator.setText(":");
        addView(separator);
        minutes = addWheel(59);
    }

    private NumberPicker addWheel(int max) {
        String[] values = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            values[i] = String.format(Locale.US, "%02d", i);
        }
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setDisplayedValues(values);
        wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (onWheelChangeListener != null) {
                    onWheelChangeListener.onWheelSelected(hours.getValue() * 60 + minutes.getValue(),
                            String.format(Locale.US, "%02d:%02d", hours.getValue(), minutes.getValue()));
                }
            }
        });
        wheel.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (onWheelChangeListener != null) {
                    onWheelChangeListener.onWheelScrollStateChanged(scrollState);
                }
            }
        });
        addView(wheel);
        return wheel;
    }
}

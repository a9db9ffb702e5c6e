package com.talverix.musicplayerapp.WheelPicker.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The base of the app's wheel pickers: it holds the listener that is told when a wheel scrolls and
 * which value the user picks.
 */
public abstract class BaseWheelView extends LinearLayout {
    protected OnWheelChangeListener onWheelChangeListener;

    public BaseWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        onWheelChangeListener = listener;
    }

    public interface OnWheelChangeListener {
        /**
         * @param state one of NumberPicker.OnScrollListener's SCROLL_STATE_ values
         */
        void onWheelScrollStateChanged(int state);

        /**
         * @param index the position of data among the wheel's values
         * @param data  the picked value as the wheel shows it
         */
        void onWheelSelected(int index, String data);
    }
}

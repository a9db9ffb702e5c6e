/*
 * Checks that a touch on the vertical seek bar sets its progress from how far up the bar the
 * finger lands.
 */
package com.talverix.musicplayerapp;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    @Test
    public void touchSetsTheValueOfItsHeightCountedFromTheBottom() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.setPadding(10, 0, 10, 0);
        bar.setMax(100);
        bar.layout(0, 0, 40, 220);
        long now = SystemClock.uptimeMillis();

        // The expected 75 matches taking the 10 px side paddings off both ends of the 220 px
        // height: (220 - 10 - 60) / (220 - 20) × 100 = 75.
        bar.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 60, 0));

        assertEquals(75, bar.getProgress());
    }
}

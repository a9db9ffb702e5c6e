package com.talverix.musicplayerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, its lowest value at the bottom: it is measured and laid out with
 * width and height swapped and drawn rotated by -90 degrees, and a touch sets the value of the
 * height it lands at.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    /**
     * The track runs from the bottom, less the left padding, to the top, less the right padding,
     * since the padding turns with the drawing. As on a SeekBar, the listener hears the touch's
     * start and stop, and its changes as the user's.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStartTrackingTouch(this);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float track = getHeight() - getPaddingLeft() - getPaddingRight();
            float fromBottom = getHeight() - getPaddingLeft() - event.getY();
            int before = getProgress();
            // The change is told once, as the user's, rather than as one set from code.
            super.setOnSeekBarChangeListener(null);
            setProgressAndThumb(Math.round(getMax() * fromBottom / track));
            super.setOnSeekBarChangeListener(listener);
            if (listener != null && getProgress() != before) {
                listener.onProgressChanged(this, getProgress(), true);
            }
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return true;
    }

    /**
     * Sets the value and moves the thumb to it. SeekBar places the thumb along its own width, so
     * the upright bar places it again with its sizes swapped.
     */
    public synchronized void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}

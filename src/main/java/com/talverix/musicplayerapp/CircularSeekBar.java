/*
 * Code calls and touches both reach the private setProgress, which stores the value, redraws and
 * tells the listener. It passes fromUser as true for a touch and false for the public setProgress.
 * onDraw turns progress over max into the arc's sweep. Each touch gesture is bracketed by one
 * start-tracking call and one stop-tracking call.
 */
package com.talverix.musicplayerapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.music.nicatsoft.R;

/**
 * A round knob: a grey ring with a blue arc, from the top clockwise, as long as the progress. A
 * touch sets the progress of the angle it lands at.
 */
public class CircularSeekBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * With a max of 0 or less, onDraw draws no arc.
     */
    private int max = 100;
    private int progress;
    private CircularSeekBarListener listener;

    public interface CircularSeekBarListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Setting the current value again neither redraws nor calls the listener, so a drag that
        // stays within one step reports it only once.
        if (progress != this.progress) {
            this.progress = progress;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, progress, fromUser);
            }
        }
    }

    public void setOnSeekBarChangeListener(CircularSeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on the oval's edge, so the oval is inset by half its width to keep
        // the outer half inside the view's bounds.
        float inset = paint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.color_disable));
        canvas.drawOval(oval, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.row_menu));
        // -90 degrees starts the arc at the top. For example, progress 25 of max 100 sweeps 90
        // degrees clockwise, ending at the right.
        canvas.drawArc(oval, -90, max > 0 ? 360f * progress / max : 0, false, paint);
    }

    /**
     * The angle is measured clockwise from the top of the centre, 0 to 360 degrees for 0 to max.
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
            // The x offset over the upward y offset makes atan2 give 90 at the right and 180
            // straight below the centre. A touch on the left gives -90, which becomes 270 after
            // adding 360, so with max 100 it sets progress 75.
            double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
            setProgress((int) Math.round((angle + 360) % 360 / 360 * max), true);
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return true;
    }
}

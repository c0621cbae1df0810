package com.cyvinor.extensions;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn rotated by -90 degrees: progress 0 is at the bottom and max at the top. The
 * base class works in the rotated frame, so width and height are swapped for it, and touches are
 * mapped from Y to progress here.
 */
public class VsslVerticalSeekBar extends SeekBar {

    /**
     * Kept because SeekBar offers no getter for it, and onTouchEvent fires the start and stop
     * tracking calls itself.
     */
    private OnSeekBarChangeListener listener;

    public VsslVerticalSeekBar(Context context) {
        super(context);
    }

    public VsslVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VsslVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing h as the width makes the base lay its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base measured itself as if wide, so the size is swapped back for the parent.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {
        // Rotating and then shifting by the height puts the base's x 0 at the bottom edge, so
        // progress 0 is drawn at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    /**
     * Sets the progress and moves the thumb to match; the base class places the thumb using the
     * unrotated size, so the position is recomputed with the swapped one.
     */
    public void setProgressAndThumb(int progress) {
        setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent such as a ListView from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgressFromY(event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                setProgressFromY(event.getY());
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL keeps the last position; only UP applies its own Y.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setProgressFromY(event.getY());
                }
                setPressed(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every event is consumed while enabled, so SeekBar's own touch handling never runs.
        return true;
    }

    /**
     * The track runs from paddingLeft above the bottom edge to paddingRight below the top edge
     * (the base class pads along its own, rotated, width).
     */
    private void setProgressFromY(float y) {
        // Example: height 200, paddings 10 and 10, max 100; y 190 gives 0, y 100 gives 50 and y 10
        // gives 100. setProgress clamps touches past either end.
        int trackLength = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - y;
        setProgressAndThumb(Math.round(getMax() * fromBottom / trackLength));
    }
}

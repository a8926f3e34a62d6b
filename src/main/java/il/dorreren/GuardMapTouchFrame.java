/*
 * Wraps a map so a touch on it keeps ancestors from intercepting, and reports when a touch starts
 * and when it turns into a drag or multi-finger gesture. dispatchTouchEvent records the down
 * position and runs the touched callback. It runs the dragged callback at most once per sequence,
 * either when a second pointer lands or when movement passes the touch slop. While touching is
 * set, the overridden requestDisallowInterceptTouchEvent keeps disallow forced on. releaseTouch
 * clears the flags and lifts that block on up, cancel, an unhandled down, disabling or detach.
 */
package il.dorreren;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

final class GuardMapTouchFrame extends FrameLayout {
    private final Runnable touched;
    private final Runnable dragged;
    /**
     * Scaled touch slop in pixels; the straight-line distance from the start must exceed it,
     * compared as squares so no square root is needed.
     */
    private final int slop;
    private float startX;
    private float startY;
    private boolean touching;
    /**
     * Set once the sequence has been reported as a drag, so dragged runs at most once until the
     * next down.
     */
    private boolean gesture;
    private boolean mapGesturesEnabled = true;

    GuardMapTouchFrame(Context context, Runnable touched, Runnable dragged) {
        super(context);
        this.touched = touched;
        this.dragged = dragged;
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    boolean touching() {
        return touching;
    }

    void setMapGesturesEnabled(boolean enabled) {
        mapGesturesEnabled = enabled;
        if (!enabled) releaseTouch();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false refuses the whole sequence, so children never see it and neither
        // callback fires.
        if (!mapGesturesEnabled) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
            gesture = false;
            startX = event.getX();
            startY = event.getY();
            super.requestDisallowInterceptTouchEvent(true);
            touched.run();
        }
        if (touching) {
            super.requestDisallowInterceptTouchEvent(true);
            float deltaX = event.getX() - startX;
            float deltaY = event.getY() - startY;
            // With slop 8, a move from the start to offset (6, 7) gives 36 + 49 = 85 > 64, so it
            // counts as a drag.
            if (!gesture) {
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    gesture = true;
                    dragged.run();
                } else if (action == MotionEvent.ACTION_MOVE
                        && deltaX * deltaX + deltaY * deltaY > slop * slop) {
                    gesture = true;
                    dragged.run();
                }
            }
        }
        boolean handled;
        try {
            handled = super.dispatchTouchEvent(event);
        } catch (Throwable e) {
            // Tracking ends before rethrowing so the disallow-intercept block is not left in place
            // after a failed dispatch.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_DOWN) releaseTouch();
            throw e;
        }
        // An unhandled down event ends the touch sequence as well.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_DOWN && !handled)) releaseTouch();
        return handled;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // While a touch is active a child's request to allow interception is overridden, so a
        // parent cannot take the gesture away mid-sequence.
        super.requestDisallowInterceptTouchEvent(touching || disallowIntercept);
    }

    void releaseTouch() {
        touching = false;
        gesture = false;
        super.requestDisallowInterceptTouchEvent(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseTouch();
        super.onDetachedFromWindow();
    }
}

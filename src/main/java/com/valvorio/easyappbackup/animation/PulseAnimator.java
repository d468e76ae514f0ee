/*
 * Fluent builder for a scale pulse on one view. setTarget and the setters return the same instance
 * for chaining, and animate() builds and starts the animator from the current settings. By default
 * it runs 310 ms, repeats forever and restarts each cycle.
 */
package com.valvorio.easyappbackup.animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;

public class PulseAnimator {

    private int duration=310, repeatMode=ValueAnimator.RESTART,
            repeatCount = ValueAnimator.INFINITE;

    private View target;


    public PulseAnimator setTarget(View v) {
        target = v;
        return this;
    }

    public static PulseAnimator create() {
        return new PulseAnimator();
    }

    /**
     * Returns the started animator, or null when no target was set or building it threw, because
     * the exception is caught here.
     */
    public ObjectAnimator animate() {

        ObjectAnimator anim = null;
        try {
            if (target == null) throw new NullPointerException("View cant be null!");

            // With a single value, each property animates from the view's current scale to this
            // end value, here 1.30 across and 1.25 down.
            PropertyValuesHolder pw = PropertyValuesHolder.ofFloat("scaleX", 1.30f);
            PropertyValuesHolder ph = PropertyValuesHolder.ofFloat("scaleY", 1.25f);

            anim = ObjectAnimator.ofPropertyValuesHolder(target, pw, ph);
            anim.setDuration(duration);
            // With RESTART, each cycle jumps back to the starting scale instead of reversing.
            anim.setRepeatMode(repeatMode);
            anim.setRepeatCount(repeatCount);

            anim.start();
        } catch (Exception ex){}

        return anim;
    }

    public PulseAnimator setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public PulseAnimator setRepeatMode(int rMode) {
        this.repeatMode = rMode;
        return this;
    }

    public PulseAnimator setRepeatCount(int rCount) {
        this.repeatCount = rCount;
        return this;
    }
}

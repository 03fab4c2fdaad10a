/*
 * Maps animation progress along the sine curve chosen by Ease.
 */
package com.quabetra.spider.helper;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator {

    private final Ease mEase;

    public EasingInterpolator(Ease ease) {
        mEase = ease;
    }

    @Override
    public float getInterpolation(float t) {
        if (mEase == Ease.SINE_OUT) {
            return (float) Math.sin(t * Math.PI / 2);
        }
        // Used for any Ease other than SINE_OUT: t 0.25 gives about 0.146, and t 0.5 gives 0.5.
        return (float) (-0.5 * (Math.cos(Math.PI * t) - 1));
    }
}

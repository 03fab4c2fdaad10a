package com.quabetra.spider.helper;

/**
 * Easing curves for EasingInterpolator: a sine ease-in-out and a sine ease-out.
 */
public enum Ease {
    SINE_IN_OUT,
    SINE_OUT
}

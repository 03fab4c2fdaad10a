/*
 * Adds an Activity extension that reads the device's global animation scale settings.
 */
package com.quabetra.spider.helper

import android.app.Activity
import android.provider.Settings

/**
 * Returns true if any of the three scales is non-zero; a missing setting throws instead of falling
 * back to a default.
 */
@Throws(Settings.SettingNotFoundException::class)
fun Activity.animationsEnabled(): Boolean =
    Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE) != 0f
            || Settings.Global.getFloat(contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE) != 0f
            || Settings.Global.getFloat(contentResolver, Settings.Global.WINDOW_ANIMATION_SCALE) != 0f

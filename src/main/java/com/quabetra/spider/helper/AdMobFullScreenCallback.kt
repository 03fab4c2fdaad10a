package com.quabetra.spider.helper

import android.util.Log
import com.google.android.gms.ads.FullScreenContentCallback
import com.quabetra.spider.QuabetraApp

/**
 * Full screen content callback for AdMob interstitial ads.
 */
class AdMobFullScreenCallback(
    private val helper: AdsHelper
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        Log.d("AdsHelper", "AD:: Ad was dismissed - ADMOB")
        // An AdMob full-screen ad shows only once, so the dismissed one is dropped before the next
        // is loaded.
        helper.adMobInterstitialAd = null

        // request the next ad once this one is dismissed
        helper.loadNextAd()
    }

    override fun onAdShowedFullScreenContent() {
        Log.d("AdsHelper", "AD:: Ad showed fullscreen content - ADMOB")

        // Counted when the ad is shown, not when it loads or is dismissed.
        QuabetraApp.logFirebaseEvent("adDisplayedADMOB", null)
        QuabetraApp.logEvent("adDisplayedADMOB", null)
    }
}

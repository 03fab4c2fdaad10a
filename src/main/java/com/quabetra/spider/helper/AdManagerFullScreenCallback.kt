package com.quabetra.spider.helper

import android.util.Log
import com.google.android.gms.ads.FullScreenContentCallback
import com.quabetra.spider.QuabetraApp

class AdManagerFullScreenCallback(private val helper: AdsHelper) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        Log.d("AdsHelper", "AD:: Ad was dismissed - GAM")
        // Don't forget to set the ad reference to null so you
        // don't show the ad a second time.
        helper.adManagerInterstitialAd = null

        helper.loadNextAd()
    }

    override fun onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.
        Log.d("AdsHelper", "AD:: Ad showed fullscreen content - GAM")
        QuabetraApp.logFirebaseEvent("adDisplayedGAM", null)
        QuabetraApp.logEvent("adDisplayedGAM", null)
    }
}

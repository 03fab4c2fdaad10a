/*
 * Handles AdMob interstitial load results the same way the GAM callback does. On success it stores
 * the ad in the helper, clears the retry counter and attaches an AdMobFullScreenCallback, which
 * clears the stored ad and loads the next one on dismissal. On failure it hands off to the helper,
 * tagged "ADMOB".
 */
package com.quabetra.spider.helper

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Load callback for AdMob interstitial ads.
 */
class AdMobLoadCallback(
    private val helper: AdsHelper
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        Log.d(
            "AdsHelper", "AD:: onAdLoaded - ADMOB"
        )
        helper.adMobInterstitialAd = interstitialAd
        helper.retryAttempt = 0
        helper.adMobInterstitialAd?.fullScreenContentCallback =
            AdMobFullScreenCallback(helper)
    }


    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d(
            "AdsHelper",
            "AD:: onAdLoadFailed - ADMOB - error=${adError.message}"
        )
        helper.onHandleAdFailed("ADMOB")
    }

}

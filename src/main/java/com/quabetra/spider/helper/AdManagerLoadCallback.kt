/*
 * Receives the result of a Google Ad Manager interstitial load and writes it into the shared
 * AdsHelper. A loaded ad is stored there, the retry counter is cleared and a full-screen callback
 * is attached. A failure is passed to the helper's failure handling, tagged "GAM".
 */
package com.quabetra.spider.helper

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

/**
 * Load callback for Google Ad Manager (GAM) interstitial ads.
 */
class AdManagerLoadCallback(
    private val helper: AdsHelper
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        Log.d(
            "AdsHelper", "AD:: onAdLoaded - GAM"
        )

        helper.adManagerInterstitialAd = interstitialAd
        // The helper's retry counter goes back to zero whenever an ad loads.
        helper.retryAttempt = 0
        helper.adManagerInterstitialAd?.fullScreenContentCallback =
            AdManagerFullScreenCallback(helper)
    }


    override fun onAdFailedToLoad(adError: LoadAdError) {
        Log.d(
            "AdsHelper", "AD:: onAdFailedToLoad - GAM - error=${adError.message}"
        )

        helper.onHandleAdFailed("GAM")
    }

}

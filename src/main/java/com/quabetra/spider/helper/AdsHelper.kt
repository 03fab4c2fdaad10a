/*
 * Rotates interstitial ad loading across AppLovin MAX, Google Ad Manager and AdMob according to a
 * slot list, and shows whichever loaded ad is available. One instance lives in the companion; its
 * constructor seeds a pending queue from the shared slot list and calls loadNextAd, which pops the
 * next slot code and either loads from that network or first initializes its SDK, each init path
 * ending in a load. Results come back through the MaxAdListener methods here and through separate
 * callback classes, which send failures to onHandleAdFailed for a delayed retry and dismissals to
 * loadNextAd to advance the rotation. showAd falls back to a house-ad activity when nothing is
 * ready.
 */
package com.quabetra.spider.helper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.quabetra.spider.Debugging
import com.quabetra.spider.QuabetraApp
import com.quabetra.spider.Utils
import com.quabetra.spider.activity.HouseAdActivity
import com.quabetra.spider.server.AppConfig
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Holds the Activity it was built with for SDK initialization, ad loading, showing and launching
 * the house ad, so it stays tied to that Activity until releaseInstance.
 */
class AdsHelper private constructor(private val activity: Activity) : MaxAdListener {

    companion object {
        private const val TAG: String = "AdsHelper"
        /**
         * Only the companion can assign this, so makeInstance and releaseInstance are the only
         * ways to create or drop the helper.
         */
        var instance: AdsHelper? = null
            private set

        /**
         * Shared by every instance and kept across releaseInstance, so a new helper starts from
         * the last list passed to updateAdSlots.
         */
        private val adSlots: MutableList<String> = mutableListOf()

        /**
         * Replaces the shared slot list and returns that same list object, not a copy. A live
         * helper's pending queue only picks up the new list when it next runs empty in loadNextAd.
         */
        fun updateAdSlots(slots: List<String>) : List<String> {
            adSlots.clear()
            adSlots.addAll(slots)

            return adSlots
        }

        /**
         * Kept in the companion, so a unit id read from manifest metadata outlives the instance
         * that read it.
         */
        private var gamAdUnitId: String = ""
        private var admobAdUnitId: String = ""
        /**
         * The first Activity passed in wins. Later calls are ignored until releaseInstance clears
         * the instance.
         */
        fun makeInstance(activity: Activity) {
            if (instance == null) {
                Log.d(TAG, "AD:: makeInstance() - creating new AdsHelper instance")
                instance = AdsHelper(activity)
            } else {
                Log.d(TAG, "v makeInstance() - instance already exists")
            }
        }

        fun releaseInstance() {
            instance?.destroy()
            Log.d(TAG, "AD:: releaseInstance() - instance destroyed")
            instance = null
        }
    }

    enum class AdNetworks(val code: String) {
        DEFAULT("default"),
        APPLOVIN("applovin"),
        ADMANAGER("gam"),
        ADMOB("admob");

        companion object {
            /**
             * Unknown or misspelled codes map to DEFAULT rather than failing, so a bad slot entry
             * still loads from the default network.
             */
            fun fromCode(code: String): AdNetworks {
                return entries.find { it.code == code } ?: DEFAULT
            }
        }
    }

    /**
     * All Google load requests run here on the main thread. After destroy cancels this scope,
     * launch on it no longer starts new work.
     */
    private var coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private var applovinInitialized: Boolean = false
    private var gamInitialized: Boolean = false
    private var admobInitialized: Boolean = false

    /**
     * Counts consecutive failures for the backoff in onHandleAdFailed and goes back to 0 when an
     * AppLovin ad loads.
     */
    internal var retryAttempt: Int = 0

    private val pendingAdSlots: MutableList<String> = mutableListOf()

    private var applovinInterstitialAd: MaxInterstitialAd? = null
    internal var adManagerInterstitialAd: AdManagerInterstitialAd? = null
    internal var adMobInterstitialAd: InterstitialAd? = null

    /**
     * With no slot list yet, the saved request time is cleared so the config check runs again. The
     * queue stays empty, so the first loadNextAd falls back to the default network.
     */
    init {
        if (adSlots.isEmpty()) {
            // reset the last-requested time so the app config is fetched again
            Utils.setSimplePref("appconfig-lastrequested", 0L)
            AppConfig.checkAppConfig()
        } else {
            pendingAdSlots.addAll(adSlots)
        }

        loadNextAd()
    }

    /**
     * API 33 and later use the ApplicationInfoFlags overload; older versions use the int-flag one.
     * metaData can be null, and every caller uses ?.run, so missing metadata means no ad is
     * loaded.
     */
    private fun getApplicationInfoMetaData() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        activity.packageManager
            .getApplicationInfo(activity.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
    } else {
        activity.packageManager.getApplicationInfo(activity.packageName, PackageManager.GET_META_DATA)
    }.metaData

    private fun initAppLovin() {
        Log.d(TAG, "AD:: initAppLovin()")

        val sdk = AppLovinSdk.getInstance(activity)
        if (Debugging.Enabled) {
            sdk.settings.setVerboseLogging(true)
        }

        // Mute and mediation provider are set before initializeSdk so they are in place when the
        // SDK starts.
        sdk.settings.isMuted = true
        sdk.mediationProvider = "max"

        AppLovinSdk.initializeSdk(activity) { _ ->
            Log.d(TAG, "AD:: AppLovinSdk.onSdkInitialized()")
            applovinInitialized = true

            // For EU users consent is recorded as not given before the first load request is made.
            if (QuabetraApp.isEuUser())
                AppLovinPrivacySettings.setHasUserConsent(false, activity)

            getApplicationInfoMetaData()
                ?.run {
                    val adUnitId = getString("applovin.adunit.id")
                    Log.d(TAG, "AD:: initAppLovin() adUnitId=$adUnitId")
                    // The interstitial object exists only after SDK init completes. Until then
                    // loadNextApplovinAd and showAd find it null and skip AppLovin.
                    applovinInterstitialAd = MaxInterstitialAd(adUnitId, activity)
                    applovinInterstitialAd?.setListener(this@AdsHelper)

                    loadNextApplovinAd()
                }
        }
    }

    private fun initGoogleAdManager() {
        Log.d(TAG, "AD:: initGoogleAdManager()")
        // If setAppMuted throws, MobileAds.initialize runs and finishGamInitialization is called
        // from its completion callback instead.
        try {
            Log.d(TAG, "AD:: MobileAds already initialized")
            MobileAds.setAppMuted(true)
            finishGamInitialization()
        } catch (ex: Exception) {
            Log.d(TAG, "AD:: MobileAds caught exception")
            MobileAds.initialize(activity) { status ->
                Log.d(TAG, "AD:: MobileAds.onInitializationComplete() status=${status}")
                MobileAds.setAppMuted(true)
                finishGamInitialization()
            }
        }
    }

    private fun finishGamInitialization() {
        Log.d(TAG, "AD:: finishGamInitialization()")
        // The flag is set before the unit id is read, so later slots call
        // loadNextGoogleAdManagerAd directly even if the id came back empty.
        gamInitialized = true
        getApplicationInfoMetaData()?.run {
            gamAdUnitId = getString("gam.adunit.id") ?: ""
            if (gamAdUnitId.isNotEmpty()) {
                Log.d(TAG, "AD:: initGoogleAdManager() gamAdUnitId=$gamAdUnitId")
                loadNextGoogleAdManagerAd()
            } else {
                Log.d(TAG, "AD:: initGoogleAdManager() gamAdUnitId is EMPTY")
                // With no unit id this slot is skipped and the rotation moves on to the next slot
                // code.
                loadNextAd()
            }
        }
    }

    /**
     * Follows the same pattern as initGoogleAdManager, ending in finishAdMobInitialization.
     */
    private fun initGoogleAdMob() {
        Log.d(TAG, "AD:: initGoogleAdMob()")
        try {
            Log.d(TAG, "AD:: MobileAds already initialized")
            MobileAds.setAppMuted(true)
            finishAdMobInitialization()
        } catch (ex: Exception) {
            Log.d(TAG, "AD:: MobileAds caught exception")
            MobileAds.initialize(activity) { status ->
                Log.d(TAG, "AD:: MobileAds.onInitializationComplete() status=${status}")
                MobileAds.setAppMuted(true)
                finishAdMobInitialization()
            }
        }
    }

    private fun finishAdMobInitialization() {
        Log.d(TAG, "AD:: finishAdMobInitialization()")
        admobInitialized = true
        getApplicationInfoMetaData()?.run {
            admobAdUnitId = getString("admob.adunit.id") ?: ""
            if (admobAdUnitId.isNotEmpty()) {
                Log.d(TAG, "AD:: initGoogleAdMob() admobAdUnitId=$admobAdUnitId")
                loadNextGoogleAdMobAd()
            } else {
                Log.d(TAG, "AD:: initGoogleAdMob() admobAdUnitId is EMPTY")
                loadNextAd()
            }
        }
    }

    internal fun onHandleAdFailed(network: String) {
        Log.d(TAG, "AD:: onHandleAdFailed() - network=$network")
        QuabetraApp.logFirebaseEvent("adFailed$network", null)
        QuabetraApp.logEvent("adFailed$network", null)

        retryAttempt++
        // exponential backoff, capped at 2^6 seconds
        val delayMillis = TimeUnit.SECONDS.toMillis(2.0.pow(retryAttempt.coerceAtMost(6)).toLong())
        // A fresh Job per retry is kept in jobRetry so destroy can cancel the pending task.
        val job = Job()
        jobRetry = job
        CoroutineScope(Dispatchers.Default + job)
            .launch(block = AdRetryTask(delayMillis, this))
    }

    private var jobRetry: Job? = null

    internal fun loadNextAd() {
        // Example with adSlots [applovin, gam]: the first call takes applovin leaving [gam]; the
        // second takes gam, the queue empties and is refilled to [applovin, gam]. With an empty
        // adSlots every call takes DEFAULT.
        val slotCode = pendingAdSlots.removeFirstOrNull() ?: AdNetworks.DEFAULT.code
        if (pendingAdSlots.isEmpty()) {
            pendingAdSlots.addAll(adSlots)
        }

        Log.d(TAG, "AD:: loadNextAd() slotCode=$slotCode")
        Log.d(TAG, "AD:: remaining slots=$pendingAdSlots")

        when (AdNetworks.fromCode(slotCode)) {
            AdNetworks.DEFAULT -> loadDefaultAdNetworkAd()
            // An uninitialized network is initialized here instead, and its init callback performs
            // the load.
            AdNetworks.APPLOVIN -> if (applovinInitialized) loadNextApplovinAd() else initAppLovin()
            AdNetworks.ADMANAGER -> if (gamInitialized) loadNextGoogleAdManagerAd() else initGoogleAdManager()
            AdNetworks.ADMOB -> if (admobInitialized) loadNextGoogleAdMobAd() else initGoogleAdMob()
        }
    }

    private fun loadDefaultAdNetworkAd() {
        Log.d(TAG, "AD:: loadDefaultAdNetworkAd")

        // Amazon builds default to Ad Manager; every other build defaults to AppLovin.
        if (QuabetraApp.isAmazon())
            if (gamInitialized) loadNextGoogleAdManagerAd() else initGoogleAdManager()
        else
            if (applovinInitialized) loadNextApplovinAd() else initAppLovin()
    }

    private fun loadNextApplovinAd() {
        Log.d(TAG, "AD:: loadNextApplovinAd")
        applovinInterstitialAd?.run {
            QuabetraApp.logFirebaseEvent("adRequestAPPLOVIN", null)
            QuabetraApp.logEvent("adRequestAPPLOVIN", null)
            loadAd()
        }
    }

    private fun loadNextGoogleAdManagerAd() {
        Log.d(TAG, "AD:: loadNextGoogleAdManagerAd")
        coroutineScope.launch {
            val adRequest: AdManagerAdRequest = AdManagerAdRequest.Builder().build()

            // The old reference is cleared before the request so showAd skips Ad Manager until the
            // reference is set again.
            adManagerInterstitialAd = null
            QuabetraApp.logFirebaseEvent("adRequestGAM", null)
            QuabetraApp.logEvent("adRequestGAM", null)
            AdManagerInterstitialAd.load(activity, gamAdUnitId, adRequest,
                AdManagerLoadCallback(this@AdsHelper))
        }
    }

    private fun loadNextGoogleAdMobAd() {
        Log.d(TAG, "AD:: loadNextGoogleAdMobAd")
        coroutineScope.launch {
            val adRequest: AdRequest = AdRequest.Builder().build()

            // Cleared before the request for the same reason as the Ad Manager reference.
            adMobInterstitialAd = null
            QuabetraApp.logFirebaseEvent("adRequestADMOB", null)
            QuabetraApp.logEvent("adRequestADMOB", null)

            InterstitialAd.load(activity, admobAdUnitId, adRequest,
                AdMobLoadCallback(this@AdsHelper)
            )
        }
    }

    fun showAd() {
        Log.d(TAG, "AD:: showAd()")

        // Priority order: a ready AppLovin ad, then any stored AdMob ad, then any stored Ad
        // Manager ad. Only the first match is shown.
        var adShown = false

        applovinInterstitialAd?.run {
            if (isReady) {
                Log.d(TAG, "AD:: AppLovin ad shown")
                adShown = true
                showAd()
            }
        }

        if (!adShown) adMobInterstitialAd?.run {
            Log.d(TAG, "AD:: ADMOB ad shown")
            adShown = true
            show(activity)
        }

        if (!adShown) adManagerInterstitialAd?.run {
            Log.d(TAG, "AD:: GAM ad shown")
            adShown = true
            show(activity)
        }

        if (!adShown) {
            QuabetraApp.logEvent("adNotReady", null)

            val startIntent = Intent(activity, HouseAdActivity::class.java)
            // Passes the current requested orientation so the house-ad activity can match the
            // screen it covers.
            startIntent.putExtra("orientation", activity.requestedOrientation)
            activity.startActivity(startIntent)
        }
    }

    /**
     * Releases ads and cancels pending work. It is called from releaseInstance before the instance
     * is dropped.
     */
    fun destroy() {
        coroutineScope.cancel()
        applovinInterstitialAd?.destroy()
        applovinInterstitialAd = null
        adManagerInterstitialAd = null
        adMobInterstitialAd = null
        jobRetry?.cancel()
    }

    override fun onAdLoaded(ad: MaxAd) {
        Log.d(TAG, "AD:: onAdLoaded - AppLovin")
        // A successful AppLovin load restarts the backoff at 2 seconds.
        retryAttempt = 0
    }
    override fun onAdDisplayed(ad: MaxAd) {
        Log.d(TAG, "AD:: onAdDisplayed - AppLovin")
        QuabetraApp.logFirebaseEvent("adDisplayedAPPLOVIN", null)
        QuabetraApp.logEvent("adDisplayedAPPLOVIN", null)
    }

    override fun onAdClicked(ad: MaxAd) {
        Log.d(TAG, "AD:: onAdClicked - AppLovin")
        QuabetraApp.logFirebaseEvent("adClickAPPLOVIN", null)
        QuabetraApp.logEvent("adClickAPPLOVIN", null)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        Log.d(TAG, "AD:: onAdLoadFailed - AppLovin")
        onHandleAdFailed("APPLOVIN")
    }
    /**
     * Hiding or failing to display an AppLovin ad advances the rotation to the next slot.
     */
    override fun onAdHidden(ad: MaxAd) {
        Log.d(TAG, "AD:: onAdHidden - AppLovin")
        loadNextAd()
    }
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        Log.d(TAG, "AD:: onAdDisplayFailed - AppLovin")
        loadNextAd()
    }
}

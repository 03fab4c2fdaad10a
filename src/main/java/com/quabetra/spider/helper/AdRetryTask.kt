package com.quabetra.spider.helper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Waits for the given delay, then asks the helper to load the next ad.
 */
class AdRetryTask(
    private val delayMillis: Long,
    private val helper: AdsHelper
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMillis)
        helper.loadNextAd()
    }
}

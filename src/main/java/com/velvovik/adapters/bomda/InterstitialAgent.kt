/*
 * Wraps a full-screen SDK ad. requestAd starts a static load with this object as the listener,
 * onLoaded keeps the ad and signals the host, and showAd plays it. The shown, clicked and closed
 * callbacks forward one-to-one. reportLoadError turns an SDK error into the host's failure report,
 * and BannerAgent uses it as well.
 */
package com.velvovik.adapters.bomda

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.google.android.gms.sda.Ad
import com.google.android.gms.sda.AdError
import com.google.android.gms.sda.AdFormat
import com.google.android.gms.sda.AdListener

open class InterstitialAgent(
    unitId: String,
    private val format: AdFormat = AdFormat.INTERSTITIAL
) : MediationAgent(unitId), AdListener {

    private var ad: Ad? = null

    override fun requestAd() {
        Ad.load(context, placementId, format, this)
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && ad != null
    }

    override fun showAd(activity: Activity) {
        ad!!.show(activity)
    }

    override fun onLoaded(ad: Ad) {
        this.ad = ad
        onAdLoaded()
    }

    override fun onFailedToLoad(error: AdError) {
        reportLoadError(this, error)
    }

    override fun onShown() {
        onAdShown()
    }

    override fun onClicked() {
        onAdClicked()
    }

    override fun onClosed() {
        onAdClosed()
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }
}

/**
 * NETWORK_ERROR reports code 2 and NO_FILL reports code 3; any other code, for example 7 with
 * message internal, reports that message with code 0.
 */
internal fun reportLoadError(agent: MediationAgent, error: AdError) {
    when (error.code) {
        AdError.NETWORK_ERROR -> agent.onAdFailedToLoad(2)
        AdError.NO_FILL -> agent.onAdFailedToLoad(3)
        else -> agent.onAdFailedToLoad(error.message, 0)
    }
}

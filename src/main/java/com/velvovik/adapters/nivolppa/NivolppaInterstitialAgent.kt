/*
 * Loads interstitials by size or by zone and keeps the received ad until it is shown or disposed.
 * Showing goes through the SDK ad service with this agent as both display and click listener.
 * Display, hide and click events map to the agent's shown, closed and clicked callbacks.
 */
package com.velvovik.adapters.nivolppa

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.nivolppa.sdk.nivolppaAd
import com.nivolppa.sdk.nivolppaAdClickListener
import com.nivolppa.sdk.nivolppaAdDisplayListener
import com.nivolppa.sdk.nivolppaAdLoadListener
import com.nivolppa.sdk.nivolppaAdSize
import com.nivolppa.sdk.nivolppaSdk

class NivolppaInterstitialAgent(
    zone: String,
    private val sdk: nivolppaSdk
) : MediationAgent(zone), nivolppaAdLoadListener, nivolppaAdDisplayListener,
    nivolppaAdClickListener {

    private var currentAd: nivolppaAd? = null

    override fun requestAd() {
        if (placementId.isEmpty()) {
            sdk.adService.loadNextAd(nivolppaAdSize.INTERSTITIAL, this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    override fun isAdCached(): Boolean {
        // Needs both the base cache state and a stored ad.
        return super.isAdCached() && currentAd != null
    }

    override fun showAd(activity: Activity) {
        // Throws if no ad was received or after disposeAd cleared it.
        sdk.adService.showAd(currentAd!!, activity, this, this)
    }

    override fun failedToReceiveAd(errorCode: Int) {
        NivolppaAdapterUtils.reportLoadError(this, errorCode)
    }

    override fun adReceived(ad: nivolppaAd?) {
        // A null ad still reports loaded but leaves isAdCached false.
        currentAd = ad
        onAdLoaded()
    }

    override fun adDisplayed(ad: nivolppaAd?) {
        onAdShown()
    }

    override fun adHidden(ad: nivolppaAd?) {
        onAdClosed()
    }

    override fun adClicked(ad: nivolppaAd?) {
        onAdClicked()
    }

    override fun disposeAd() {
        super.disposeAd()
        currentAd = null
    }
}

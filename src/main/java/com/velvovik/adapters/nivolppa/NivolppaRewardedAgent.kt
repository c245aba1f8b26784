/*
 * Loads rewarded ads through a new incentivized interstitial on each request and preloads it with
 * this agent as the load listener. Showing passes this agent as every listener, so display, hide,
 * click and reward events arrive here. Only a verified reward calls onAdCompleted; quota,
 * rejection and validation failures produce no callback.
 */
package com.velvovik.adapters.nivolppa

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.nivolppa.adview.nivolppaIncentivizedInterstitial
import com.nivolppa.sdk.nivolppaAd
import com.nivolppa.sdk.nivolppaAdClickListener
import com.nivolppa.sdk.nivolppaAdDisplayListener
import com.nivolppa.sdk.nivolppaAdLoadListener
import com.nivolppa.sdk.nivolppaAdRewardListener
import com.nivolppa.sdk.nivolppaSdk

class NivolppaRewardedAgent(
    zone: String,
    private val sdk: nivolppaSdk
) : MediationAgent(zone), nivolppaAdLoadListener, nivolppaAdDisplayListener,
    nivolppaAdClickListener, nivolppaAdRewardListener {

    private var rewardedAd: nivolppaIncentivizedInterstitial? = null

    override fun requestAd() {
        // Each request replaces the previous instance, so only the latest one can be shown.
        rewardedAd = if (placementId.isEmpty()) {
            nivolppaIncentivizedInterstitial.create(sdk)
        } else {
            nivolppaIncentivizedInterstitial.create(placementId, sdk)
        }
        rewardedAd!!.preload(this)
    }

    override fun isAdCached(): Boolean {
        // The instance exists right after requestAd, before loading ends, so the base check
        // decides readiness.
        return super.isAdCached() && rewardedAd != null
    }

    override fun showAd(activity: Activity) {
        // Throws if requestAd never ran or disposeAd cleared the instance.
        rewardedAd!!.show(activity, this, this, this)
    }

    override fun failedToReceiveAd(errorCode: Int) {
        NivolppaAdapterUtils.reportLoadError(this, errorCode)
    }

    override fun adReceived(ad: nivolppaAd?) {
        // The received ad is not stored, because the instance itself holds it for show.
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

    override fun userRewardVerified(ad: nivolppaAd?, responseMap: MutableMap<Any, Any>?) {
        onAdCompleted()
    }

    /**
     * Leaving this and the next two empty means these outcomes never mark the ad completed.
     */
    override fun userOverQuota(ad: nivolppaAd?, responseMap: MutableMap<Any, Any>?) {}

    override fun userRewardRejected(ad: nivolppaAd?, responseMap: MutableMap<Any, Any>?) {}

    override fun validationRequestFailed(ad: nivolppaAd?, responseCode: Int) {}

    override fun disposeAd() {
        super.disposeAd()
        rewardedAd = null
    }
}

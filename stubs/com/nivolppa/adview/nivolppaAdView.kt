// Stand-in for the nivolppa network SDK's ad views: the banner view, the rewarded ad and the ad activity.
package com.nivolppa.adview

import android.app.Activity
import android.content.Context
import android.view.View
import com.nivolppa.sdk.nivolppaAd
import com.nivolppa.sdk.nivolppaAdClickListener
import com.nivolppa.sdk.nivolppaAdDisplayListener
import com.nivolppa.sdk.nivolppaAdLoadListener
import com.nivolppa.sdk.nivolppaAdRewardListener
import com.nivolppa.sdk.nivolppaAdSize
import com.nivolppa.sdk.nivolppaSdk

class nivolppaFullscreenActivity : Activity()

class nivolppaAdView(sdk: nivolppaSdk, val size: nivolppaAdSize, context: Context) : View(context) {
    var ad: nivolppaAd? = null
        private set
    private var clickListener: nivolppaAdClickListener? = null

    init {
        setOnClickListener { clickListener?.adClicked(ad) }
    }

    fun setAdClickListener(listener: nivolppaAdClickListener) {
        clickListener = listener
    }

    /**
     * In this stub renderAd only stores the ad and the view draws nothing; pause and resume also
     * do nothing.
     */
    fun renderAd(ad: nivolppaAd) {
        this.ad = ad
    }

    fun pause() {}

    fun resume() {}

    fun destroy() {
        ad = null
        clickListener = null
    }
}

class nivolppaIncentivizedInterstitial private constructor(private val zoneId: String?, private val sdk: nivolppaSdk) {
    private var ad: nivolppaAd? = null

    fun preload(listener: nivolppaAdLoadListener) {
        val loadListener = object : nivolppaAdLoadListener by listener {
            override fun adReceived(ad: nivolppaAd?) {
                this@nivolppaIncentivizedInterstitial.ad = ad
                listener.adReceived(ad)
            }
        }
        if (zoneId == null) sdk.adService.loadNextAd(nivolppaAdSize.INTERSTITIAL, loadListener)
        else sdk.adService.loadNextAdForZoneId(zoneId, loadListener)
    }

    fun show(
        activity: Activity,
        rewardListener: nivolppaAdRewardListener,
        displayListener: nivolppaAdDisplayListener,
        clickListener: nivolppaAdClickListener
    ) {
        // The not-null assertion throws if preload has not yet delivered an ad.
        sdk.adService.showAd(ad!!, activity, displayListener, clickListener, rewardListener)
    }

    companion object {
        fun create(sdk: nivolppaSdk) = nivolppaIncentivizedInterstitial(null, sdk)

        fun create(zoneId: String, sdk: nivolppaSdk) = nivolppaIncentivizedInterstitial(zoneId, sdk)
    }
}

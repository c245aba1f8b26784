/*
 * Bids for one ad type, then builds the agent that loads the winning ad. bid asks the SDK for a
 * bid with this object as the listener. A success keeps the bid token and reports the price, and a
 * failure reports its message. getWinnerAgent must follow a successful bid. It hands the token to
 * a banner agent when a banner size was given, and otherwise to a full-screen agent. Both nested
 * agents load from that token and map SDK callbacks to host events.
 */
package com.velvovik.adapters.largetnim

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.egdirbm.msdk.out.BannerSize
import com.egdirbm.msdk.out.BidListener
import com.egdirbm.msdk.out.BidResult
import com.egdirbm.msdk.out.MBAdListener
import com.egdirbm.msdk.out.MBBannerView
import com.egdirbm.msdk.out.MBBidding
import com.egdirbm.msdk.out.MBFullscreenAd
import com.egdirbm.msdk.out.MBridgeIds

class BiddingAgent(
    adType: Int,
    info: MediationInfo,
    private val ids: MBridgeIds,
    private val bannerSize: BannerSize?
) : BiddingUnit(adType, info), BidListener {

    /**
     * Stays empty until onBidSuccess, so an agent built before that receives the empty token.
     */
    private var token = ""

    override fun bid() {
        MBBidding.bid(ids, this)
    }

    override fun onBidSuccess(result: BidResult) {
        token = result.token
        onBid(result.price)
    }

    override fun onBidFail(message: String) {
        onBidFailed(message)
    }

    override fun getWinnerAgent(): MediationAgent {
        // Ad type 4 makes the full-screen agent rewarded; any other type without a banner size
        // loads a non-rewarded ad.
        return if (bannerSize != null) BannerAgent(ids, token, bannerSize)
        else FullscreenAgent(ids, token, adType == 4)
    }

    private class BannerAgent(
        private val ids: MBridgeIds,
        private val token: String,
        private val size: BannerSize
    ) : MediationBannerAgent(ids.unitId), MBAdListener {

        override var view: MBBannerView? = null

        override fun requestAd() {
            // Each request builds a fresh banner view instead of reusing the previous one.
            view = MBBannerView(context, size, ids).also {
                it.layoutParams = createLayoutParams()
                it.loadFromBid(token, this)
            }
        }

        override fun onLoadSuccess() {
            onAdLoaded()
        }

        override fun onLoadFail(message: String) {
            onAdFailedToLoad(message, 0)
        }

        override fun onClick() {
            onAdClicked()
        }

        override fun disposeAd() {
            super.disposeAd()
            view = null
        }
    }

    private class FullscreenAgent(
        private val ids: MBridgeIds,
        private val token: String,
        private val rewarded: Boolean
    ) : MediationAgent(ids.unitId), MBAdListener {

        private var ad: MBFullscreenAd? = null

        override fun requestAd() {
            ad = MBFullscreenAd(ids, rewarded).also { it.loadFromBid(token, this) }
        }

        /**
         * The ad is assigned in requestAd, not on load success, so this turns true only after a
         * request and once the base agrees; showAd relies on it.
         */
        override fun isAdCached(): Boolean {
            return super.isAdCached() && ad != null
        }

        override fun showAd(activity: Activity) {
            ad!!.show(activity)
        }

        override fun onLoadSuccess() {
            onAdLoaded()
        }

        override fun onLoadFail(message: String) {
            onAdFailedToLoad(message, 0)
        }

        override fun onShow() {
            onAdShown()
        }

        override fun onClick() {
            onAdClicked()
        }

        override fun onReward() {
            onAdCompleted()
        }

        override fun onClose() {
            onAdClosed()
        }

        override fun disposeAd() {
            super.disposeAd()
            ad = null
        }
    }
}

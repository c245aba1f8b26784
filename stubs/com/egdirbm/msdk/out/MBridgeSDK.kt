// Stand-in for the largetnim network SDK: consent, initialization and a plain bidding ad service.
package com.egdirbm.msdk.out

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.UUID

private val mainHandler = Handler(Looper.getMainLooper())

object MBConfiguration {
    const val SDK_VERSION = "MAL_16.7.41"
}

class BannerSize(val type: Int, val width: Int, val height: Int)

class MBridgeIds(val placementId: String, val unitId: String)

interface SDKInitStatusListener {
    fun onInitSuccess()
    fun onInitFail(error: String?)
}

object MBridgeSDKFactory {
    private val sdk = MBridgeSDK()

    fun getMBridgeSDK() = sdk
}

class MBridgeSDK {
    val userPrivateInfo = HashMap<String, Int>()
    var consentStatus: Int? = null
    var doNotTrack: Boolean? = null
    var coppa: Boolean? = null

    fun setUserPrivateInfoType(context: Context, key: String, type: Int) {
        userPrivateInfo[key] = type
    }

    fun setConsentStatus(context: Context, status: Int) {
        consentStatus = status
    }

    fun setConsentStatus(context: Context) {
        consentStatus = null
    }

    fun setDoNotTrackStatus(context: Context, status: Boolean) {
        doNotTrack = status
    }

    fun setCoppaStatus(context: Context, status: Boolean) {
        coppa = status
    }

    fun getMBConfigurationMap(appId: String, appKey: String) = mapOf("appId" to appId, "appKey" to appKey)

    fun init(configuration: Map<String, String>, context: Context, listener: SDKInitStatusListener) {
        mainHandler.post {
            if (configuration["appId"].isNullOrEmpty() || configuration["appKey"].isNullOrEmpty()) {
                listener.onInitFail("App id or app key is empty")
            } else {
                listener.onInitSuccess()
            }
        }
    }
}

class BidResult(val price: Double, val token: String)

interface BidListener {
    fun onBidSuccess(result: BidResult)
    fun onBidFail(message: String)
}

interface MBAdListener {
    fun onLoadSuccess()
    fun onLoadFail(message: String)
    fun onShow() {}
    fun onClick() {}
    fun onReward() {}
    fun onClose() {}
}

object MBBidding {
    private val openBids = HashSet<String>()

    fun bid(ids: MBridgeIds, listener: BidListener) {
        val token = "${ids.unitId}/${UUID.randomUUID()}"
        openBids.add(token)
        // Every bid succeeds at a fixed price of 1.0 in this stub, and onBidFail is never called,
        // whereas a real bidding service can fail a bid or return other prices.
        mainHandler.post { listener.onBidSuccess(BidResult(1.0, token)) }
    }

    internal fun load(token: String, listener: MBAdListener) {
        mainHandler.post {
            if (openBids.remove(token)) listener.onLoadSuccess() else listener.onLoadFail("No bid for $token")
        }
    }
}

class MBBannerView(context: Context, val size: BannerSize, val ids: MBridgeIds) : View(context) {
    fun loadFromBid(token: String, listener: MBAdListener) {
        setOnClickListener { listener.onClick() }
        MBBidding.load(token, listener)
    }
}

class MBFullscreenAd(val ids: MBridgeIds, val rewarded: Boolean) {
    private lateinit var listener: MBAdListener

    fun loadFromBid(token: String, listener: MBAdListener) {
        this.listener = listener
        MBBidding.load(token, listener)
    }

    fun show(activity: Activity) {
        // In this stub show ignores the activity and displays nothing: one posted task fires
        // onShow, then onReward for rewarded ads, then onClose.
        mainHandler.post {
            listener.onShow()
            if (rewarded) listener.onReward()
            listener.onClose()
        }
    }
}

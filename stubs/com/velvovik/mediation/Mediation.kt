// Stand-in for the mediation SDK that hosts the adapters: the adapter and agent bases it offers them.
package com.velvovik.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CASAppOpen
import org.json.JSONObject
import kotlin.reflect.KClass

object ContextService {
    /**
     * Reading context or application before activity is assigned throws, because the field is
     * lateinit; getContextOrNull checks for that first.
     */
    lateinit var activity: Activity

    val context: Context get() = activity

    val application: Application get() = activity.application

    fun getContextOrNull(): Context? = if (::activity.isInitialized) activity else null
}

class MediationSettings {
    var debugMode = false
    var mutedAdSounds = false
}

class MediationPrivacy {
    var consentGDPR: Boolean? = null
    var outSaleCCPA: Boolean? = null
    var appliesCOPPA: Boolean? = null

    /**
     * The network name is ignored here, so every network gets the same value.
     */
    fun hasConsentGDPR(net: String) = consentGDPR

    fun isOutSaleCCPA(net: String) = outSaleCCPA

    fun isAppliesCOPPA(net: String) = appliesCOPPA
}

class MediationInfo(private val settings: JSONObject) {
    fun readSettings() = settings

    /**
     * Only ad types 1, 2 and 4 give a key, built from the prefix alone; size is ignored and no
     * settings are read.
     */
    fun key(prefix: String, adType: Int, size: AdSize?): String? = when (adType) {
        1 -> prefix + "banner_"
        2 -> prefix + "inter_"
        4 -> prefix + "reward_"
        else -> null
    }
}

abstract class MediationAdapter(val net: String) {
    var appID = ""
    var userID = ""
    val settings = MediationSettings()
    val contextService = ContextService
    val privacySettings = MediationPrivacy()
    var isInitialized = false
    var initError: String? = null

    abstract fun getNetworkClass(): KClass<out Any>
    abstract fun getAdapterVersion(): String
    abstract fun getRequiredVersion(): String
    abstract fun getVersionAndVerify(): String
    abstract fun getVerifyError(): String?
    abstract fun initMain()
    abstract fun supportBidding(): Int

    open fun getIntegrationError(context: Context): String? = null
    open fun prepareSettings(info: MediationInfo) {}
    open fun onInitializeTimeout() {
        warning("Initialization timed out")
    }
    open fun isWaterfallAllowedWithBidding() = false
    open fun connectToOwnMediation(unit: BiddingUnit) {}
    open fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {}
    open fun onUserPrivacyChanged(privacy: MediationPrivacy) {}
    open fun onMuteAdSoundsChanged(muted: Boolean) {}
    open fun onDebugModeChanged(debug: Boolean) {}
    open fun initInterstitial(info: MediationInfo): MediationAgent = throw UnsupportedOperationException(net)
    open fun initRewarded(info: MediationInfo): MediationAgent = throw UnsupportedOperationException(net)
    open fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent =
        throw UnsupportedOperationException(net)
    open fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter =
        throw UnsupportedOperationException(net)
    open fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? = null

    fun onInitialized(error: String? = null) {
        isInitialized = error == null
        initError = error
        log(if (error == null) "Initialized" else "Initialization failed: $error")
    }

    fun lockInitializeNetwork(network: String) {
        lockedNetworks.add(network)
    }

    fun unlockInitializeNetwork(network: String) {
        lockedNetworks.remove(network)
    }

    fun isAvoidAndroid8ANRAllowed() = true

    fun getConstValue(className: String, field: String) =
        Class.forName(className).getField(field).get(null).toString()

    fun log(message: String) {
        Log.d(net, message)
    }

    fun warning(message: String) {
        Log.w(net, message)
    }

    companion object {
        val lockedNetworks = HashSet<String>()
    }
}

abstract class MediationAgent(val placementId: String) {
    val context: Context get() = ContextService.context
    val events = ArrayList<String>()
    private var loaded = false

    abstract fun requestAd()

    open fun isAdCached() = loaded

    open fun showAd(activity: Activity) {}

    open fun disposeAd() {
        loaded = false
    }

    fun onAdLoaded() {
        loaded = true
        event("loaded")
    }

    fun onAdFailedToLoad(code: Int) = onAdFailedToLoad("Error", code)

    /**
     * In this stub delay is ignored: the failure is only recorded and the loaded flag cleared.
     */
    fun onAdFailedToLoad(message: String, code: Int, delay: Int = -1) {
        loaded = false
        event("failed $code $message")
    }

    fun onAdShown() {
        loaded = false
        event("shown")
    }

    fun onAdClicked() = event("clicked")

    fun onAdCompleted() = event("completed")

    fun onAdClosed() = event("closed")

    fun destroyMainThread(target: Any?) {
        if (target != null) CASHandler.post { onDestroyMainThread(target) }
    }

    open fun onDestroyMainThread(target: Any) {}

    private fun event(name: String) {
        events.add(name)
        Log.d(javaClass.simpleName, "$placementId $name")
    }
}

abstract class MediationBannerAgent(placementId: String) : MediationAgent(placementId) {
    open val view: View? get() = null
    var sizeId = 0

    fun createLayoutParams(): ViewGroup.LayoutParams {
        val density = context.resources.displayMetrics.density
        // sizeId 1 gives 728x90 dp, 2 gives 300x250, and any other value gives 320x50; at density
        // 2.0 that last one becomes 640x100 pixels.
        val (width, height) = when (sizeId) {
            1 -> 728 to 90
            2 -> 300 to 250
            else -> 320 to 50
        }
        return ViewGroup.LayoutParams((width * density).toInt(), (height * density).toInt())
    }

    open fun pause() {}

    open fun resume() {}
}

interface AppOpenAdAdapter

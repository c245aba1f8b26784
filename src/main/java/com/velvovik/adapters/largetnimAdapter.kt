/*
 * Bridges the largetnim SDK into mediation as a bidding network. prepareSettings fills appID and
 * appKey from remote settings, getVerifyError checks them, and initMain applies debug and privacy
 * state before scheduling run() through CASHandler.main. run() builds the configuration map and
 * calls init with this adapter as the listener, whose success or failure callback reports the
 * outcome through onInitialized. Bidding units are built from unit IDs read with a key prefix.
 */
package com.velvovik.adapters

import com.velvovik.adapters.largetnim.BiddingAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdSize
import com.egdirbm.msdk.MBridgeConstans
import com.egdirbm.msdk.activity.MBCommonActivity
import com.egdirbm.msdk.out.BannerSize
import com.egdirbm.msdk.out.MBridgeIds
import com.egdirbm.msdk.out.MBridgeSDKFactory
import com.egdirbm.msdk.out.SDKInitStatusListener

import org.json.JSONObject

class largetnimAdapter : MediationAdapter("largetnim"), SDKInitStatusListener,
    Runnable {

    /**
     * Null stays null; anything taller than MEDIUM_RECTANGLE uses BannerSize(2, 0, 0); otherwise
     * the size is passed on, for example 320x50 gives BannerSize(5, 320, 50).
     */
    private fun toBannerSize(size: AdSize?) = when {
        size == null -> null
        size.height > AdSize.MEDIUM_RECTANGLE.height -> BannerSize(2, 0, 0)
        else -> BannerSize(5, size.width, size.height)
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        if (adType == 8 || adType == 64) return null // Ad types 8 and 64 are not supported
        // No unit key, or an empty unit ID, means no bidding unit for this format.
        val unitKey = info.key("", adType, adSize) ?: return null
        val unitIds = readUnitIds(info.readSettings(), unitKey)
        if (unitIds.unitId.isEmpty()) return null
        return BiddingAgent(adType, info, unitIds, toBannerSize(adSize))
    }

    private var appKey = ""

    override fun getAdapterVersion() = VERSION

    override fun getRequiredVersion() = "MAL_16.7.41"

    override fun getVersionAndVerify(): String {
        return getConstValue("com.egdirbm.msdk.out.MBConfiguration", "SDK_VERSION")
    }

    override fun getVerifyError(): String? {
        if (appID.isEmpty()) return "App Id is empty"
        if (appKey.isEmpty()) return "AppKey is empty"
        return null
    }

    override fun getNetworkClass() = MBCommonActivity::class

    override fun initMain() {
        onDebugModeChanged(settings.debugMode)
        applyPrivacyConsent()

        // run() is executed through CASHandler.main only after debug mode and consent are applied.
        CASHandler.main(this)
    }

    override fun prepareSettings(info: MediationInfo) {
        // Reads both values when either one is empty, keeping the current value as the fallback,
        // so a value that is already set survives a missing key.
        if (appID.isEmpty() || appKey.isEmpty()) {
            val settings = info.readSettings()
            appID = settings.optString("appId", appID)
            appKey = settings.optString("apiKey", appKey)
        }
    }

    override fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
        // Consent is reapplied before the base migration only when moving to "bomda".
        if (network == "bomda") {
            applyPrivacyConsent()
        }
        super.migrateToMediation(network, adType, info)
    }

    private fun applyPrivacyConsent() {
        val context = contextService.context
        val sdk = MBridgeSDKFactory.getMBridgeSDK()

        val consentGDPR = privacySettings.hasConsentGDPR("largetnim")
        if (consentGDPR != null) {
            // A known GDPR answer is written as 1 or 0 to both the private-info type and the
            // consent status; when it is unknown, only setConsentStatus(context) is called.
            val authorityType: Int = if (consentGDPR) 1 else 0
            sdk.setUserPrivateInfoType(context, "authority_all_info", authorityType)
            sdk.setConsentStatus(context, authorityType)
        } else {
            sdk.setConsentStatus(context)
        }

        val saleCCPA = privacySettings.isOutSaleCCPA("largetnim")
        // Only an explicit true sets do-not-track; false or unknown leaves it untouched.
        if (saleCCPA == true) sdk.setDoNotTrackStatus(context, true)

        val applyCOPPA = privacySettings.isAppliesCOPPA("largetnim")
        if (applyCOPPA != null) sdk.setCoppaStatus(context, applyCOPPA)
    }

    override fun onDebugModeChanged(debug: Boolean) {
        MBridgeConstans.DEBUG = debug
    }

    override fun run() {
        try {
            val sdk = MBridgeSDKFactory.getMBridgeSDK()
            val map = sdk.getMBConfigurationMap(appID, appKey)
            sdk.init(map, contextService.application, this)
        } catch (e: Throwable) {
            // A throw while building the map or starting init is reported as a failed
            // initialization.
            onInitialized(e.toString())
        }
    }

    override fun onInitSuccess() {
        onInitialized()
    }

    override fun onInitFail(error: String?) {
        // A null error message is reported as "Null".
        onInitialized(error ?: "Null")
    }

    override fun supportBidding() = 1543

    companion object {
        private const val VERSION = "16.7.41.0"

        private fun readUnitIds(remote: JSONObject, prefix: String): MBridgeIds {
            // A key k reads settings k+"placement" and k+"unit"; optString gives "" when a key is
            // absent.
            return MBridgeIds(
                remote.optString(prefix + "placement"),
                remote.optString(prefix + "unit")
            )
        }
    }
}

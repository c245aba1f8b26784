/*
 * Connects the MobileAds SDK to the mediation framework: it checks the manifest application ID,
 * applies the privacy and mute settings, starts the SDK and creates an agent for each ad format.
 * initMain starts the SDK in one of two modes. In listener mode it locks the IronSource network,
 * passes itself as the completion listener, then reposts itself through CASHandler so that run()
 * unlocks the network and reports success. connectToOwnMediation and migrateToMediation switch the
 * mode flags, so they only take effect if they are called before initMain.
 */
package com.velvovik.adapters

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager

import com.velvovik.adapters.bomda.AppOpenAgent
import com.velvovik.adapters.bomda.BannerAgent
import com.velvovik.adapters.bomda.InterstitialAgent
import com.velvovik.adapters.bomda.NativeBannerAgent
import com.velvovik.adapters.bomda.RewardedAgent
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.MediationPrivacy
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CASAppOpen
import com.google.android.gms.sda.AdActivity
import com.google.android.gms.sda.MobileAds
import com.google.android.gms.sda.RequestConfiguration
import com.google.android.gms.sda.initialization.AdapterStatus
import com.google.android.gms.sda.initialization.InitializationStatus
import com.google.android.gms.sda.initialization.OnInitializationCompleteListener

/**
 * Serves as both the SDK completion listener and a Runnable, so the same instance receives the
 * status callback and then finishes initialization when CASHandler runs it.
 */
class bomdaAdapter : MediationAdapter("bomda"), OnInitializationCompleteListener,
    Runnable {

    override fun getNetworkClass() = AdActivity::class

    override fun getAdapterVersion() = "23.0.0.0"

    override fun getRequiredVersion(): String = "23.0.0"

    override fun getVersionAndVerify(): String = MobileAds.getVersion().toString()

    override fun getIntegrationError(context: Context): String? {
        // Checks run in order and the first match returns, so a missing network hides any
        // application ID problem.
        if (!AdNetwork.isActiveNetwork("IronSource")) {
            return "To increase your revenue from the Google Ads," +
                    "\nyou need to integrate the IronSource adapter"
        }
        val loadedAppId = loadAppId(context)
        if (loadedAppId.isEmpty()) {
            return "The Google Mobile Ads SDK was integrated incorrectly." +
                    "\nPlease add <meta-data> with 'com.google.android.gms.sda.APPLICATION_ID' name inside the AndroidManifest.xml." +
                    "\nRead more on wiki page: https://docs.example/wiki/Additional-Google-bomda-steps"
        } else if (appID != loadedAppId && appID != "ca-app-pub-3940256099942544~3347511713" && appID.length == 38 && appID[27] == '~') {
            return "The Google Mobile Ads SDK was integrated incorrectly." +
                    "\nPlease replace '$loadedAppId' to a valid '$appID' value" +
                    "\nof <meta-data> with 'com.google.android.gms.sda.APPLICATION_ID' name inside the AndroidManifest.xml."
        }
        return null
    }

    override fun getVerifyError(): String? {
        // Without a context no check is possible, and the result is treated as no error.
        val context = contextService.getContextOrNull() ?: return null
        val loadedAppId = loadAppId(context)
        if (loadedAppId.isEmpty()) return "Missing application ID"
        if (!loadedAppId.matches(Regex("^ca-app-pub-[0-9]{16}~[0-9]{10}$"))) {
            return "Invalid application ID"
        }

        val sdkVer = Build.VERSION.SDK_INT
        if (sdkVer == Build.VERSION_CODES.O || sdkVer == Build.VERSION_CODES.O_MR1) {
            // Android 8 devices with less than 1500 MB of total memory are not supported
            if (!isAvoidAndroid8ANRAllowed()) return null
            // Any failure while reading memory info is swallowed, so the device is treated as
            // supported.
            try {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
                        as ActivityManager
                val memoryInfo = ActivityManager.MemoryInfo()
                activityManager.getMemoryInfo(memoryInfo)
                // Whole megabytes, truncated: 1,500,000,000 bytes / 1,048,576 = 1430, which is
                // below 1500 and so unsupported.
                val MB = (memoryInfo.totalMem / 1048576)
                if (MB < 1500) return "Not supported Android 8"
            } catch (e: Throwable) {
            }
        }
        return null
    }


    // Reads the application ID from the manifest meta-data and caches it
    private fun loadAppId(context: Context): String {
        return try {
            // Returns the cached value once one is stored, without querying the package manager
            // again.
            var appId: Any? = manifestAppId
            if (appId != null) return appId as String
            val appContext = context.applicationContext
            val ai: ApplicationInfo = appContext.packageManager
                .getApplicationInfo(appContext.packageName, PackageManager.GET_META_DATA)
            appId = ai.metaData.get("com.google.android.gms.sda.APPLICATION_ID")
            // A missing value and a non-String value both become "" and are cached, so later calls
            // return "" without re-reading.
            if (appId == null) {
                appId = ""
            } else if (appId !is String) {
                warning("The com.google.android.gms.sda.APPLICATION_ID metadata must have a String value.")
                appId = ""
            }
            manifestAppId = appId as String
            appId
        } catch (e: Throwable) {
            // On any exception the configured appID is returned and nothing is cached, so the next
            // call retries the manifest.
            warning(e.toString())
            appID
        }
    }

    /**
     * Fetched anew on each access from contextService.context.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(contextService.context)

    private fun readAdUnitId(key: String, info: MediationInfo): String {
        // For example, key "inter" reads setting "inter_AdUnit".
        val unitKey = key + "_AdUnit"
        // getString on the settings JSON throws when the key is missing; a value without '/' also
        // throws and names the key and value.
        val unitId = info.readSettings().getString(unitKey)
        if (!unitId.contains('/')) throw Exception("Invalid id: $unitKey = $unitId")
        return unitId
    }

    override fun initMain() {
        val context = contextService.context
        // Integration problems are only logged, and initialization continues.
        val errorLog = getIntegrationError(context)
        if (errorLog != null) {
            warning(errorLog)
        }

        val preferences = this.preferences
        // Removes any stored "gad_rdp" entry before privacy state is applied.
        if (preferences.contains("gad_rdp")) {
            preferences.edit().remove("gad_rdp").apply()
        }

        // Update current state
        onUserPrivacyChanged(privacySettings)

        // Both flags default to true; connectToOwnMediation and migrateToMediation overwrite them.
        if (disableAdapterInit) {
            MobileAds.disableMediationAdapterInitialization(context)
        }
        if (useInitListener) {
            // This lock is released either by run() after the listener fires or by
            // onInitializeTimeout.
            lockInitializeNetwork("IronSource")

            MobileAds.initialize(
                context,
                this
            )
        } else {
            MobileAds.initialize(context)
            // Without a listener, the adapter reports itself initialized right after calling
            // initialize.
            onInitialized()
        }

        onMuteAdSoundsChanged(settings.mutedAdSounds)
    }

    override fun onInitializeTimeout() {
        // After a timeout the SDK is initialized again without a listener, the lock is released
        // and success is reported, so initialization completes even if the callback never arrives.
        super.onInitializeTimeout()
        MobileAds.initialize(contextService.context)
        unlockInitializeNetwork("IronSource")
        onInitialized()
    }

    /**
     * Reached through CASHandler.post from onInitializationComplete.
     */
    override fun run() {
        unlockInitializeNetwork("IronSource")
        onInitialized()
    }

    override fun onInitializationComplete(status: InitializationStatus) {
        try {
            val statusMap = status.adapterStatusMap
            for (item in statusMap) {
                // For the MobileAds entry, only NOT_READY is warned about. Every other entry is
                // logged when READY and warned about otherwise.
                if (item.key == "com.google.android.gms.sda.MobileAds") {
                    if (item.value.initializationState != AdapterStatus.State.NOT_READY) {
                        continue
                    }
                    warning("${item.value.description}")
                    continue
                }
                if (item.value.initializationState == AdapterStatus.State.READY) {
                    log("Mediation ready: ${item.key} ${item.value.description}")
                } else {
                    warning("Mediation failed: ${item.key} ${item.value.description}")
                }
            }
        } catch (e: Throwable) {
            warning(e.toString())
        }
        // Posted even when reading the status map threw, so run() still unlocks the network.
        CASHandler.post(this)
    }

    override fun connectToOwnMediation(unit: BiddingUnit) {
        // Selects listener mode with adapter initialization enabled before the base class connects
        // the unit.
        disableAdapterInit = false
        useInitListener = true
        super.connectToOwnMediation(unit)
    }

    override fun isWaterfallAllowedWithBidding(): Boolean {
        return true
    }

    override fun migrateToMediation(network: String, adType: Int, info: MediationInfo) {
        super.migrateToMediation(network, adType, info)
        // Selects the opposite mode: no listener, and mediation adapter initialization disabled.
        useInitListener = false
        disableAdapterInit = true
    }

    override fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        // true maps to 1, false to 0, and unknown (null) to -1.
        val tag = when (privacy.isAppliesCOPPA("bomda")) {
            true -> 1
            false -> 0
            null -> -1
        }
        val config: RequestConfiguration = MobileAds.getRequestConfiguration()
        // The configuration is rebuilt and set only when the tag actually changes.
        if (config.tagForChildDirectedTreatment != tag) {
            MobileAds.setRequestConfiguration(
                config.toBuilder()
                    .setTagForChildDirectedTreatment(tag)
                    .build()
            )
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(readAdUnitId("inter", info))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return RewardedAgent(readAdUnitId("reward", info))
    }

    override fun initBanner(
        info: MediationInfo,
        size: AdSize
    ): MediationBannerAgent {
        // optString yields "" when the key is absent, which falls through to the standard banner
        // unit.
        val nativeUnitId = info.readSettings().optString("banner_nativeId")
        if (nativeUnitId.length > 0) return NativeBannerAgent(nativeUnitId)
        return BannerAgent(readAdUnitId("banner", info))
    }

    override fun initAppOpenAd(settings: String, manager: CASAppOpen): AppOpenAdAdapter {
        return AppOpenAgent(settings)
    }

    override fun supportBidding(): Int = 2055

    /**
     * Read only by initMain, to choose whether mediation adapter initialization is disabled.
     */
    private var disableAdapterInit = true
    private var useInitListener = true
    /**
     * Null until loadAppId first reads the manifest, after which it holds the value or "".
     */
    private var manifestAppId: String? = null
}

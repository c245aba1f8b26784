/*
 * Configures and starts the SDK for this mediation network, reports integration and app id
 * problems, and passes debug, mute and privacy changes on to the SDK. initMain chooses the
 * activity or the application context depending on whether NivolppaAdapterUtils holds ad unit ids.
 * It applies privacy flags, then configures the shared SDK instance only when its key is empty or
 * equals appID. It then initializes the SDK with this adapter as the listener, so onSdkInitialized
 * completes the flow through onInitialized. The sdk field is set only on that accepted path, and
 * the later debug and mute handlers read it.
 */
package com.velvovik.adapters.nivolppa

import android.content.Context
import android.content.pm.PackageManager
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationPrivacy
import com.cleversolutions.ads.android.CAS
import com.nivolppa.adview.nivolppaFullscreenActivity
import com.nivolppa.sdk.nivolppaPrivacySettings
import com.nivolppa.sdk.nivolppaSdk
import com.nivolppa.sdk.nivolppaSdkConfiguration
import com.nivolppa.sdk.nivolppaSdkInitializationConfiguration
import com.nivolppa.sdk.nivolppaTargetingData
import java.util.Calendar
import kotlin.reflect.KClass

abstract class NivolppaAdapter(net: String) : MediationAdapter(net),
    nivolppaSdk.SdkInitializationListener {

    /**
     * lateinit and assigned only when initMain accepts the SDK key; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sdk: nivolppaSdk

    override fun getNetworkClass(): KClass<out Any> = nivolppaFullscreenActivity::class

    override fun getAdapterVersion(): String = "12.5.0.0"

    override fun getRequiredVersion(): String = "12.5.0"

    /**
     * Returns a message only when the manifest declares the 'nivolppa.sdk.key' meta-data. Any
     * exception is logged and yields null, including the one raised when the app has no meta-data
     * bundle at all.
     */
    override fun getIntegrationError(context: Context): String? {
        try {
            val appContext = context.applicationContext
            val metaData = appContext.packageManager.getApplicationInfo(
                appContext.packageName,
                PackageManager.GET_META_DATA
            ).metaData
            if (metaData.containsKey("nivolppa.sdk.key")) {
                return "The nivolppa SDK was integrated incorrectly.\n" +
                        "Please remove <meta-data> with 'nivolppa.sdk.key' name" +
                        " from the AndroidManifest.xml."
            }
        } catch (e: Throwable) {
            warning(e.toString())
        }
        return null
    }

    override fun getVerifyError(): String? {
        // The empty case is tested first so it gets its own message; any other length than 86, for
        // example 85 characters, gives "AppId is invalid".
        if (appID.isEmpty()) return "AppId is empty"
        if (appID.length != 86) return "AppId is invalid"
        return null
    }

    override fun getVersionAndVerify(): String = nivolppaSdk.VERSION

    override fun initMain() {
        // True once setAdUnitIds stored at least one id; that mode also uses the activity rather
        // than the application context.
        val asMAX = NivolppaAdapterUtils.getAdUnitIds().isNotEmpty()
        val context = if (asMAX) {
            contextService.activity
        } else {
            contextService.context
        }
        // Runs before getInstance and initialize, so consent flags are already in place when the
        // SDK starts.
        onUserPrivacyChanged(privacySettings)

        val sdk = nivolppaSdk.getInstance(context)
        val sdkKey = sdk.sdkKey
        // A key set elsewhere that differs from appID skips all setup, leaves sdk unassigned and
        // reports initialization with an error text.
        if (sdkKey.isNullOrEmpty() || sdkKey == appID) {
            val settings = sdk.settings
            if (this.settings.debugMode) {
                settings.setVerboseLogging(true)
            }
            if (userID.isNotEmpty()) {
                settings.userIdentifier = userID
            }
            settings.termsAndPrivacyPolicyFlowSettings.isEnabled = false
            settings.isMuted = this.settings.mutedAdSounds
            settings.isCreativeDebuggerEnabled = false
            settings.isLocationCollectionEnabled = CAS.targetingOptions.locationCollectionEnabled

            if (asMAX) {
                try {
                    // A failure here is only logged, so initialization still goes ahead.
                    NivolppaAdapterUtils.enableMediationDebugger(sdk)
                } catch (e: Throwable) {
                    warning(e.toString())
                }
            }
            // Stored before initialize so the mute and debug handlers can reach the settings.
            this.sdk = sdk

            val targetingOptions = CAS.targetingOptions
            val targetingData = nivolppaTargetingData.builder()
            // Any gender value other than 1 or 2 leaves the gender unset.
            when (targetingOptions.gender) {
                1 -> targetingData.setGender(nivolppaTargetingData.Gender.MALE)
                2 -> targetingData.setGender(nivolppaTargetingData.Gender.FEMALE)
            }
            targetingData.setKeywords(targetingOptions.keywords?.toList())
            try {
                // Year of birth is the current year minus the age, so age 30 gives the current
                // year minus 30; an age of 0 or below sends no year.
                if (targetingOptions.age > 0) {
                    targetingData.setYearOfBirth(
                        Calendar.getInstance().get(Calendar.YEAR) - targetingOptions.age
                    )
                }
            } catch (e: Throwable) {
                warning(e.toString())
            }

            val configurationBuilder = nivolppaSdkInitializationConfiguration
                .builder(appID, context)
                .setTargetingData(targetingData.build())
            // The "max" provider carries the stored ad unit ids, while "cas" carries a plugin
            // version equal to getAdapterVersion.
            if (asMAX) {
                configurationBuilder.setMediationProvider("max")
                    .setAdUnitIds(NivolppaAdapterUtils.getAdUnitIds())
            } else {
                configurationBuilder.setMediationProvider("cas")
                    .setPluginVersion("12.5.0.0")
            }
            sdk.initialize(configurationBuilder.build(), this)
        } else {
            onInitialized("Invalid App Id in manifest")
        }
    }

    /**
     * The configuration is ignored, and success is reported without an error message.
     */
    override fun onSdkInitialized(configuration: nivolppaSdkConfiguration?) {
        onInitialized()
    }

    override fun onDebugModeChanged(debug: Boolean) {
        sdk.settings.setVerboseLogging(debug)
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
        sdk.settings.isMuted = mute
    }

    /**
     * Reads the privacySettings property, not the argument, and always uses the application
     * context. A null answer for a flag leaves that SDK setting unchanged.
     */
    override fun onUserPrivacyChanged(privacy: MediationPrivacy) {
        val context = contextService.context
        privacySettings.hasConsentGDPR("nivolppa")?.let {
            nivolppaPrivacySettings.setHasUserConsent(it, context)
        }
        privacySettings.isOutSaleCCPA("nivolppa")?.let {
            nivolppaPrivacySettings.setDoNotSell(it, context)
        }
        privacySettings.isAppliesCOPPA("nivolppa")?.let {
            nivolppaPrivacySettings.setIsAgeRestrictedUser(it, context)
        }
    }
}

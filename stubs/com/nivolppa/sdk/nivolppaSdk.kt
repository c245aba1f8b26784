// Stand-in for the nivolppa network SDK: settings, privacy, initialization and a plain ad service.
package com.nivolppa.sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.nivolppa.impl.uj

private val mainHandler = Handler(Looper.getMainLooper())

class nivolppaSdk private constructor() {
    var sdkKey: String? = null
        private set
    var configuration: nivolppaSdkInitializationConfiguration? = null
        private set
    val settings = nivolppaSdkSettings()
    val adService = nivolppaAdService()
    val properties = HashMap<uj, Any>()

    fun initialize(configuration: nivolppaSdkInitializationConfiguration, listener: SdkInitializationListener) {
        sdkKey = configuration.sdkKey
        this.configuration = configuration
        // In this stub initialization always succeeds after one posted task, whatever sdk key is
        // given, and it reports an empty configuration.
        mainHandler.post { listener.onSdkInitialized(nivolppaSdkConfiguration()) }
    }

    interface SdkInitializationListener {
        fun onSdkInitialized(configuration: nivolppaSdkConfiguration?)
    }

    companion object {
        const val VERSION = "12.5.0"
        private val instance = nivolppaSdk()

        /**
         * The context is ignored, and every call returns the same single instance.
         */
        fun getInstance(context: Context) = instance
    }
}

class nivolppaSdkConfiguration

class nivolppaSdkSettings {
    var verboseLoggingEnabled = false
    var userIdentifier: String? = null
    val termsAndPrivacyPolicyFlowSettings = TermsFlowSettings()
    var isMuted = false
    var isCreativeDebuggerEnabled = true
    var isLocationCollectionEnabled = true

    fun setVerboseLogging(enabled: Boolean) {
        verboseLoggingEnabled = enabled
    }

    class TermsFlowSettings {
        var isEnabled = true
    }
}

object nivolppaPrivacySettings {
    var userConsent: Boolean? = null
    var doNotSell: Boolean? = null
    var ageRestrictedUser: Boolean? = null

    fun setHasUserConsent(consent: Boolean, context: Context) {
        userConsent = consent
    }

    fun setDoNotSell(doNotSell: Boolean, context: Context) {
        this.doNotSell = doNotSell
    }

    fun setIsAgeRestrictedUser(restricted: Boolean, context: Context) {
        ageRestrictedUser = restricted
    }
}

class nivolppaTargetingData(val gender: Gender?, val keywords: List<String>?, val yearOfBirth: Int?) {
    enum class Gender { MALE, FEMALE }

    class Builder {
        private var gender: Gender? = null
        private var keywords: List<String>? = null
        private var yearOfBirth: Int? = null

        fun setGender(gender: Gender) {
            this.gender = gender
        }

        fun setKeywords(keywords: List<String>?) {
            this.keywords = keywords
        }

        fun setYearOfBirth(yearOfBirth: Int) {
            this.yearOfBirth = yearOfBirth
        }

        fun build() = nivolppaTargetingData(gender, keywords, yearOfBirth)
    }

    companion object {
        fun builder() = Builder()
    }
}

class nivolppaSdkInitializationConfiguration private constructor(val sdkKey: String, val context: Context) {
    var targetingData: nivolppaTargetingData? = null
        private set
    var mediationProvider: String? = null
        private set
    var adUnitIds: List<String> = emptyList()
        private set
    var pluginVersion: String? = null
        private set

    class Builder(sdkKey: String, context: Context) {
        private val configuration = nivolppaSdkInitializationConfiguration(sdkKey, context)

        fun setTargetingData(data: nivolppaTargetingData) = apply { configuration.targetingData = data }

        fun setMediationProvider(provider: String) = apply { configuration.mediationProvider = provider }

        fun setAdUnitIds(ids: List<String>) = apply { configuration.adUnitIds = ids.toList() }

        fun setPluginVersion(version: String) = apply { configuration.pluginVersion = version }

        fun build() = configuration
    }

    companion object {
        fun builder(sdkKey: String, context: Context) = Builder(sdkKey, context)
    }
}

enum class nivolppaAdSize { BANNER, LEADER, INTERSTITIAL }

class nivolppaAd(val zoneId: String?, val size: nivolppaAdSize?)

interface nivolppaAdLoadListener {
    fun adReceived(ad: nivolppaAd?)
    fun failedToReceiveAd(errorCode: Int)
}

interface nivolppaAdDisplayListener {
    fun adDisplayed(ad: nivolppaAd?)
    fun adHidden(ad: nivolppaAd?)
}

interface nivolppaAdClickListener {
    fun adClicked(ad: nivolppaAd?)
}

interface nivolppaAdRewardListener {
    fun userRewardVerified(ad: nivolppaAd?, responseMap: MutableMap<Any, Any>?)
    fun userOverQuota(ad: nivolppaAd?, responseMap: MutableMap<Any, Any>?)
    fun userRewardRejected(ad: nivolppaAd?, responseMap: MutableMap<Any, Any>?)
    fun validationRequestFailed(ad: nivolppaAd?, responseCode: Int)
}

class nivolppaAdService {
    fun loadNextAd(size: nivolppaAdSize, listener: nivolppaAdLoadListener) {
        // Loads always deliver an ad in this stub and never call failedToReceiveAd, unlike a real
        // ad service, which can fail to fill.
        mainHandler.post { listener.adReceived(nivolppaAd(null, size)) }
    }

    fun loadNextAdForZoneId(zoneId: String, listener: nivolppaAdLoadListener) {
        mainHandler.post { listener.adReceived(nivolppaAd(zoneId, null)) }
    }

    fun showAd(
        ad: nivolppaAd,
        activity: Activity,
        displayListener: nivolppaAdDisplayListener,
        clickListener: nivolppaAdClickListener,
        rewardListener: nivolppaAdRewardListener? = null
    ) {
        mainHandler.post {
            displayListener.adDisplayed(ad)
            // In this stub every show displays nothing and sends no click. It reports a verified
            // reward with an empty response map, then hides at once.
            rewardListener?.userRewardVerified(ad, HashMap())
            displayListener.adHidden(ad)
        }
    }
}

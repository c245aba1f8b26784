// Stand-in for the bomda network SDK: a plain ad service that serves an ad for any unit id.
package com.google.android.gms.sda

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.sda.initialization.AdapterStatus
import com.google.android.gms.sda.initialization.InitializationStatus
import com.google.android.gms.sda.initialization.OnInitializationCompleteListener

private val mainHandler = Handler(Looper.getMainLooper())

class AdActivity : Activity()

class RequestConfiguration private constructor(val tagForChildDirectedTreatment: Int) {
    fun toBuilder() = Builder(tagForChildDirectedTreatment)

    class Builder(private var tag: Int = -1) {
        fun setTagForChildDirectedTreatment(tag: Int) = apply { this.tag = tag }

        fun build() = RequestConfiguration(tag)
    }
}

object MobileAds {
    private var configuration = RequestConfiguration.Builder().build()
    var adapterInitDisabled = false
    var muted = false

    fun getVersion() = "23.0.0"

    fun initialize(context: Context, listener: OnInitializationCompleteListener? = null) {
        // In this stub each call reports a single READY adapter keyed by this class's name, and no
        // adapter is actually set up.
        val status = AdapterStatus(AdapterStatus.State.READY, "Ready")
        if (listener != null) mainHandler.post {
            listener.onInitializationComplete(InitializationStatus(mapOf(MobileAds::class.java.name to status)))
        }
    }

    fun disableMediationAdapterInitialization(context: Context) {
        adapterInitDisabled = true
    }

    fun getRequestConfiguration() = configuration

    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    fun setAppMuted(muted: Boolean) {
        this.muted = muted
    }
}

enum class AdFormat { BANNER, NATIVE, INTERSTITIAL, REWARDED, APP_OPEN }

class AdError(val code: Int, val message: String) {
    companion object {
        const val NETWORK_ERROR = 2
        const val NO_FILL = 3
    }
}

interface AdListener {
    fun onLoaded(ad: Ad)
    fun onFailedToLoad(error: AdError)
    fun onShown() {}
    fun onClicked() {}
    fun onRewarded() {}
    fun onClosed() {}
}

class Ad private constructor(val adUnitId: String, val format: AdFormat, private val listener: AdListener) {
    fun show(activity: Activity) {
        mainHandler.post {
            listener.onShown()
            if (format == AdFormat.REWARDED) listener.onRewarded()
            listener.onClosed()
        }
    }

    companion object {
        fun load(context: Context, adUnitId: String, format: AdFormat, listener: AdListener) {
            // Every load succeeds in this stub, for any unit id and format, so onFailedToLoad,
            // NETWORK_ERROR and NO_FILL are never used, whereas a real ad service can fail to
            // fill.
            mainHandler.post { listener.onLoaded(Ad(adUnitId, format, listener)) }
        }
    }
}

class AdView(context: Context) : View(context) {
    fun loadAd(adUnitId: String, format: AdFormat, listener: AdListener) {
        setOnClickListener { listener.onClicked() }
        Ad.load(context, adUnitId, format, listener)
    }

    fun destroy() {
        setOnClickListener(null)
    }
}

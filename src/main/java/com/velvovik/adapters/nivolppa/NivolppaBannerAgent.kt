/*
 * Loads banners either by size or by zone and renders each received ad into one view. The view is
 * created lazily on the first ad and reused for every ad after it. Ad clicks and load results are
 * forwarded to the mediation agent callbacks, and the view is destroyed on the main thread on
 * disposal.
 */
package com.velvovik.adapters.nivolppa

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.nivolppa.adview.nivolppaAdView
import com.nivolppa.sdk.nivolppaAd
import com.nivolppa.sdk.nivolppaAdClickListener
import com.nivolppa.sdk.nivolppaAdLoadListener
import com.nivolppa.sdk.nivolppaAdSize
import com.nivolppa.sdk.nivolppaSdk

class NivolppaBannerAgent(
    zone: String,
    private val sdk: nivolppaSdk
) : MediationBannerAgent(zone), nivolppaAdClickListener, nivolppaAdLoadListener {

    override var view: nivolppaAdView? = null

    override fun requestAd() {
        if (placementId.isEmpty()) {
            // adSize is read only on this path, and an unsupported sizeId throws out of requestAd.
            sdk.adService.loadNextAd(adSize, this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    private val adSize: nivolppaAdSize
        get() = when (sizeId) {
            0 -> nivolppaAdSize.BANNER
            1 -> nivolppaAdSize.LEADER
            else -> throw Exception("Wrong size")
        }

    override fun pause() {
        view?.pause()
    }

    override fun resume() {
        // The view is null until the first received ad and again after disposeAd.
        view?.resume()
    }

    override fun failedToReceiveAd(errorCode: Int) {
        NivolppaAdapterUtils.reportLoadError(this, errorCode)
    }

    override fun adReceived(ad: nivolppaAd?) {
        if (ad == null) {
            onAdFailedToLoad("Ad lost view", 0)
            return
        }

        try {
            // A view left over from an earlier ad is reused as is, so the listener, layout and
            // visibility are set only on first creation.
            val rendered = view ?: nivolppaAdView(sdk, adSize, context).also {
                it.setAdClickListener(this)
                it.layoutParams = createLayoutParams()
                view = it
                it.visibility = View.VISIBLE
                // If the visibility change does not take effect, the inline also lets return leave
                // adReceived without rendering, while the view stays stored.
                if (it.visibility != View.VISIBLE) {
                    onAdFailedToLoad("Ad blocked by OS", 0, 360000)
                    return
                }
            }
            rendered.renderAd(ad)
            onAdLoaded()
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    override fun adClicked(ad: nivolppaAd?) {
        onAdClicked()
    }

    override fun disposeAd() {
        super.disposeAd()
        // onDestroyMainThread destroys the target only when it is a nivolppaAdView.
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is nivolppaAdView) target.destroy()
    }
}

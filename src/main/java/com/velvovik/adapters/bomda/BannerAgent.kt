/*
 * Drives one banner ad view. requestAd creates an AdView on first use, sizes it with
 * createLayoutParams and loads into it with this object as the listener, so SDK callbacks become
 * the host's loaded, failed and clicked events. The format defaults to BANNER, and subclasses pass
 * another one.
 */
package com.velvovik.adapters.bomda

import com.velvovik.mediation.MediationBannerAgent
import com.google.android.gms.sda.Ad
import com.google.android.gms.sda.AdError
import com.google.android.gms.sda.AdFormat
import com.google.android.gms.sda.AdListener
import com.google.android.gms.sda.AdView

open class BannerAgent(
    unitId: String,
    private val format: AdFormat = AdFormat.BANNER
) : MediationBannerAgent(unitId), AdListener {

    override var view: AdView? = null

    override fun requestAd() {
        // Later requests reuse the stored view, so a reload keeps the same view attached.
        val adView = view ?: AdView(context).also {
            it.layoutParams = createLayoutParams()
            view = it
        }
        adView.loadAd(placementId, format, this)
    }

    override fun onLoaded(ad: Ad) {
        onAdLoaded()
    }

    override fun onFailedToLoad(error: AdError) {
        reportLoadError(this, error)
    }

    override fun onClicked() {
        onAdClicked()
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdView) target.destroy()
    }
}

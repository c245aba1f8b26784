package com.velvovik.adapters.bomda

import android.app.Activity
import com.velvovik.mediation.AppOpenAdAdapter
import com.google.android.gms.sda.Ad
import com.google.android.gms.sda.AdError
import com.google.android.gms.sda.AdFormat
import com.google.android.gms.sda.AdListener

class AppOpenAgent(unitId: String) : AppOpenAdAdapter(unitId), AdListener {

    private var ad: Ad? = null

    override fun requestAd() {
        Ad.load(context, placementId, AdFormat.APP_OPEN, this)
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && ad != null
    }

    override fun showAd(activity: Activity) {
        ad!!.show(activity)
    }

    override fun onLoaded(ad: Ad) {
        this.ad = ad
        onAdLoaded()
    }

    override fun onFailedToLoad(error: AdError) {
        reportLoadError(this, error)
    }

    override fun onShown() {
        onAdShown()
    }

    override fun onClicked() {
        onAdClicked()
    }

    override fun onClosed() {
        onAdClosed()
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }
}

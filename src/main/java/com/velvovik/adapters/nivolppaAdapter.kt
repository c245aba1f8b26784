/*
 * Creates nivolppa ad agents from zone IDs in the mediation settings, each sharing the sdk
 * provided by NivolppaAdapter. Banners are handled here only for some sizes, and the others go to
 * the base class.
 */
package com.velvovik.adapters

import com.velvovik.adapters.nivolppa.NivolppaAdapter
import com.velvovik.adapters.nivolppa.NivolppaBannerAgent
import com.velvovik.adapters.nivolppa.NivolppaInterstitialAgent
import com.velvovik.adapters.nivolppa.NivolppaRewardedAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize

class nivolppaAdapter : NivolppaAdapter("nivolppa") {

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // getString on the settings JSON throws when the zone key is missing.
        return NivolppaInterstitialAgent(info.readSettings().getString("inter_zoneID"), sdk)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return NivolppaRewardedAgent(info.readSettings().getString("reward_zoneID"), sdk)
    }

    override fun initBanner(
        info: MediationInfo,
        size: AdSize
    ): MediationBannerAgent {
        // A 320x50 banner gets a NivolppaBannerAgent; MEDIUM_RECTANGLE and any size under 50 high
        // go to the base class.
        return if (size.height >= 50 && size != AdSize.MEDIUM_RECTANGLE)
            NivolppaBannerAgent(info.readSettings().getString("banner_zoneID"), sdk)
        else super.initBanner(info, size)
    }

    override fun supportBidding() = 0
}

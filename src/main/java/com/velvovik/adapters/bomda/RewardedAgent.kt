/*
 * Adds the reward callback to interstitials and reports it as completion.
 */
package com.velvovik.adapters.bomda

import com.google.android.gms.sda.AdFormat

class RewardedAgent(unitId: String) : InterstitialAgent(unitId, AdFormat.REWARDED) {

    override fun onRewarded() {
        onAdCompleted()
    }
}

// Stand-in for the mediation SDK's bidding base: one network's bid for one ad slot.
package com.velvovik.mediation.bidding

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo

abstract class BiddingUnit(val adType: Int, val info: MediationInfo) {
    var price: Double? = null
    var bidError: String? = null

    abstract fun bid()

    abstract fun getWinnerAgent(): MediationAgent

    fun onBid(price: Double) {
        this.price = price
    }

    fun onBidFailed(message: String) {
        bidError = message
    }
}

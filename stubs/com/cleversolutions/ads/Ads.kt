// Stand-in for the mediation SDK's public ad types: integrated networks, ad sizes, app-open manager.
package com.cleversolutions.ads

object AdNetwork {
    val activeNetworks = HashSet<String>()

    fun isActiveNetwork(name: String) = name in activeNetworks
}

data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}

/**
 * Has no members in this stub, unlike the CAS SDK's app-open ad, which loads and shows ads.
 */
class CASAppOpen

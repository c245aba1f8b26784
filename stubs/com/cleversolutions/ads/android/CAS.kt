// Stand-in for the mediation SDK's entry point: the targeting options the app sets.
package com.cleversolutions.ads.android

object CAS {
    val targetingOptions = TargetingOptions()
}

class TargetingOptions {
    var gender = 0
    var age = 0
    var keywords: Set<String>? = null
    var locationCollectionEnabled = false
}

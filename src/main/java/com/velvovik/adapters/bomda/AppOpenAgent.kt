/*
 * Loads and shows app-open ads through the unchanged interstitial flow.
 */
package com.velvovik.adapters.bomda

import com.velvovik.mediation.AppOpenAdAdapter
import com.google.android.gms.sda.AdFormat

class AppOpenAgent(unitId: String) : InterstitialAgent(unitId, AdFormat.APP_OPEN), AppOpenAdAdapter

/*
 * Runs the banner flow unchanged, but with the NATIVE ad format.
 */
package com.velvovik.adapters.bomda

import com.google.android.gms.sda.AdFormat

class NativeBannerAgent(unitId: String) : BannerAgent(unitId, AdFormat.NATIVE)

/*
 * Plays the host app's role in tests. startHost builds a Robolectric activity, registers it in
 * ContextService and installs the given bundle as the application's manifest meta-data, where null
 * removes it. idle runs everything queued on the main looper, which SDK callbacks need before
 * results can be read.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val BOMDA_APP_ID = "ca-app-pub-3940256099942544~3347511713"
const val BOMDA_ID_KEY = "com.google.android.gms.sda.APPLICATION_ID"
const val NIVOLPPA_KEY = "PtYgjmUhBel31iEl2hpChYgCfrL1spNxnyVmihA_2O76UMFxFkM_R5Kjp1vRt-1fjORS_6ilI8ihN5KXSc7Tvo"

/** Does the host app's part: an Activity in the context holder and the manifest meta-data. */
fun startHost(metaData: Bundle? = Bundle()): Activity {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    ContextService.activity = activity
    val app = activity.application
    // Adapters read meta-data from the package's application info, so writing it here replaces
    // what the manifest would provide.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
    return activity
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Loads the agent's ad, then shows it (a banner is clicked instead) and returns what the host saw. */
fun MediationAgent.play(activity: Activity): List<String> {
    requestAd()
    idle()
    if (this is MediationBannerAgent) view!!.performClick() else showAd(activity)
    idle()
    // events is the agent's running log, so the returned list keeps earlier events.
    return events
}

/*
 * Runs the three adapters end to end under Robolectric and prints what each reports, with log
 * output sent to standard output. run prepares one host activity with the bomda manifest id, marks
 * the network named there as active, then drives bomda, largetnim and nivolppa in that order. Each
 * section sets privacy and settings before initMain and drains the main looper with idle so
 * pending SDK callbacks run. It then plays each ad format through the host helper and prints the
 * events. The bomda section also uses a largetnim bidding unit for its own-mediation case.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Bundle
import android.preference.PreferenceManager
import com.velvovik.adapters.nivolppa.NivolppaAdapterUtils
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CASAppOpen
import com.cleversolutions.ads.android.CAS
import com.egdirbm.msdk.MBridgeConstans
import com.egdirbm.msdk.out.MBridgeSDKFactory
import com.google.android.gms.sda.MobileAds
import com.nivolppa.sdk.nivolppaAdLoadListener
import com.nivolppa.sdk.nivolppaPrivacySettings
import com.nivolppa.sdk.nivolppaSdk
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The start: the host's part for the three adapters, run with `mvn -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Reads the static locked-network set on every access, so each print shows its current
     * contents.
     */
    private val locked get() = MediationAdapter.lockedNetworks
    private val largetnimInfo = MediationInfo(
        JSONObject().put("appId", "144002").put("apiKey", "7cad8b70657811087aa2a5b70792e85a")
            .put("banner_unit", "2677210").put("inter_unit", "2677211").put("reward_unit", "2677212")
    )

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val activity = startHost(Bundle().apply { putString(BOMDA_ID_KEY, BOMDA_APP_ID) })
        AdNetwork.activeNetworks.add("IronSource")
        bomda(activity)
        largetnim(activity)
        nivolppa(activity)
    }

    private fun bomda(activity: Activity) {
        val unit = "ca-app-pub-3940256099942544/"
        val info = MediationInfo(
            JSONObject().put("inter_AdUnit", unit + "1033173712").put("reward_AdUnit", unit + "5224354917")
                .put("banner_AdUnit", unit + "6300978111")
        )
        val adapter = bomdaAdapter().apply { appID = BOMDA_APP_ID }
        // A second adapter with another id prints its integration error next to the passing one.
        val otherId = bomdaAdapter().apply { appID = "ca-app-pub-1234567890123456~1234567890" }
        println("bomda integration error: ${adapter.getIntegrationError(activity)}; for another id: ${otherId.getIntegrationError(activity)}")
        println("bomda verify error: ${adapter.getVerifyError()}, version ${adapter.getVersionAndVerify()}")
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // Storing gad_rdp before initMain lets the print after idle show whether initialization
        // removed it.
        preferences.edit().putString("gad_rdp", "1").commit()
        adapter.privacySettings.appliesCOPPA = true
        adapter.settings.mutedAdSounds = true
        adapter.initMain()
        // Before idle the initialization is still pending, so the network set prints as locked
        // here.
        println("bomda initializing, locked: $locked")
        idle()
        println(
            "bomda initialized: ${adapter.isInitialized}, locked: $locked, gad_rdp kept: ${preferences.contains("gad_rdp")}, " +
                    "child-directed tag: ${MobileAds.getRequestConfiguration().tagForChildDirectedTreatment}, muted: ${MobileAds.muted}"
        )
        // Migrating to largetnim makes initMain finish at once and disables the SDK's adapter
        // initialization.
        val migrated = bomdaAdapter().apply { migrateToMediation("largetnim", 2, info) }
        migrated.initMain()
        println("bomda migrated, initialized: ${migrated.isInitialized}, adapter init disabled: ${MobileAds.adapterInitDisabled}")
        // initBidding can return null, as for type 8 further down, so the !! relies on type 2 with
        // these complete largetnim units.
        val own = bomdaAdapter().apply { connectToOwnMediation(largetnimAdapter().initBidding(2, largetnimInfo, null)!!) }
        own.initMain()
        idle()
        println("bomda in own mediation, initialized: ${own.isInitialized}")
        val timedOut = bomdaAdapter()
        timedOut.initMain()
        // The timeout completes initialization without waiting for the looper.
        timedOut.onInitializeTimeout()
        println("bomda timed out, initialized: ${timedOut.isInitialized}, locked: $locked")
        // Drains work left queued by the timed-out adapter before any ads are requested.
        idle()

        println("bomda interstitial: ${adapter.initInterstitial(info).play(activity)}")
        println("bomda rewarded: ${adapter.initRewarded(info).play(activity)}")
        println("bomda banner: ${adapter.initBanner(info, AdSize(320, 50)).play(activity)}")
        // A banner_nativeId key makes initBanner build the native banner agent.
        val nativeInfo = MediationInfo(JSONObject().put("banner_nativeId", unit + "2247696110"))
        println("bomda native banner: ${adapter.initBanner(nativeInfo, AdSize(320, 50)).play(activity)}")
        println("bomda app open: ${(adapter.initAppOpenAd(unit + "9257395921", CASAppOpen()) as MediationAgent).play(activity)}")
    }

    private fun largetnim(activity: Activity) {
        val adapter = largetnimAdapter()
        // prepareSettings takes the app id and key from the info; without it, verification fails
        // on an empty app id.
        adapter.prepareSettings(largetnimInfo)
        println("largetnim verify error: ${adapter.getVerifyError()}, version ${adapter.getVersionAndVerify()}")
        adapter.settings.debugMode = true
        adapter.privacySettings.consentGDPR = true
        adapter.initMain()
        idle()
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        println("largetnim initialized: ${adapter.isInitialized}, debug: ${MBridgeConstans.DEBUG}, consent: ${sdk.consentStatus}")
        adapter.privacySettings.consentGDPR = false
        // Only migration to bomda reapplies consent, so the next print shows the false value
        // applied.
        adapter.migrateToMediation("bomda", 2, largetnimInfo)
        println("largetnim consent after migrating to bomda: ${sdk.consentStatus}")
        // Type 1 needs a banner size and gets a banner winner; types 2 and 4 get full-screen
        // winners, and type 4 is rewarded.
        for ((adType, size) in listOf(1 to AdSize(320, 50), 2 to null, 4 to null)) {
            val unit = adapter.initBidding(adType, largetnimInfo, size)!!
            // bid answers through the looper, so idle must run before price and winner are read.
            unit.bid()
            idle()
            println("largetnim bid for ad type $adType: ${unit.price}, winner: ${unit.getWinnerAgent().play(activity)}")
        }
        // Ad type 8 has no bidding unit, so this prints null.
        println("largetnim bidding for ad type 8: ${adapter.initBidding(8, largetnimInfo, null)}")
    }

    private fun nivolppa(activity: Activity) {
        val info = MediationInfo(
            JSONObject().put("inter_zoneID", "inter-zone").put("reward_zoneID", "reward-zone").put("banner_zoneID", "banner-zone")
        )
        val adapter = nivolppaAdapter().apply { appID = NIVOLPPA_KEY; userID = "user-1" }
        println("nivolppa integration error: ${adapter.getIntegrationError(activity)}, verify error: ${adapter.getVerifyError()}")
        // Gender 2 and age 30 become female targeting and a birth year thirty years back; keywords
        // pass through unchanged.
        CAS.targetingOptions.apply { gender = 2; age = 30; keywords = setOf("puzzle") }
        adapter.privacySettings.consentGDPR = true
        adapter.initMain()
        idle()
        val sdk = nivolppaSdk.getInstance(activity)
        val targeting = sdk.configuration!!.targetingData!!
        println(
            "nivolppa initialized: ${adapter.isInitialized}, setup: ${sdk.configuration!!.mediationProvider}, targeting: " +
                    "${targeting.gender} ${targeting.yearOfBirth} ${targeting.keywords}, consent: ${nivolppaPrivacySettings.userConsent}"
        )
        adapter.onDebugModeChanged(true)
        adapter.onMuteAdSoundsChanged(true)
        println("nivolppa verbose: ${sdk.settings.verboseLoggingEnabled}, muted: ${sdk.settings.isMuted}")
        // Non-empty ad unit ids switch the next initialization to the max setup; clearing them
        // afterwards returns later inits to cas.
        NivolppaAdapterUtils.setAdUnitIds(listOf("max-inter-unit"))
        val max = nivolppaAdapter().apply { appID = NIVOLPPA_KEY }
        max.initMain()
        idle()
        NivolppaAdapterUtils.setAdUnitIds(emptyList())
        println(
            "nivolppa initialized: ${max.isInitialized}, setup: ${sdk.configuration!!.mediationProvider} " +
                    "${sdk.configuration!!.adUnitIds}, properties: ${sdk.properties.mapKeys { it.key.key }}"
        )
        // The SDK keeps the first key, so an adapter with a different key fails with an init
        // error.
        val other = nivolppaAdapter().apply { appID = NIVOLPPA_KEY.reversed() }
        other.initMain()
        println("nivolppa with another key: ${other.initError}")

        println("nivolppa interstitial: ${adapter.initInterstitial(info).play(activity)}")
        println("nivolppa rewarded: ${adapter.initRewarded(info).play(activity)}")
        println("nivolppa banner: ${adapter.initBanner(info, AdSize(320, 50)).play(activity)}")
        // The zone banner refuses the medium rectangle size, and runCatching prints the exception
        // instead of failing.
        println("nivolppa medium rectangle: ${runCatching { adapter.initBanner(info, AdSize.MEDIUM_RECTANGLE) }}")
        // The cast to the load listener below feeds error 204 straight in, which maps to failure
        // code 3.
        val failing = adapter.initInterstitial(info)
        (failing as nivolppaAdLoadListener).failedToReceiveAd(204)
        println("nivolppa load error 204: ${failing.events}")
    }
}

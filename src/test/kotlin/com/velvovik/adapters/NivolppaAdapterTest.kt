/*
 * Checks the nivolppa adapter: manifest and key checks, how initialization builds the SDK
 * configuration from host targeting and ad unit ids, forwarding of privacy, debug and mute
 * changes, and each ad format with its load-error mapping. setUp starts a host without meta-data
 * and takes the SDK instance for that activity, which the tests read back. initialized() builds an
 * adapter with NIVOLPPA_KEY, starts it and drains the looper.
 */
package com.velvovik.adapters

import android.app.Activity
import android.os.Bundle
import com.velvovik.adapters.nivolppa.NivolppaAdapterUtils
import com.velvovik.adapters.nivolppa.NivolppaBannerAgent
import com.velvovik.adapters.nivolppa.NivolppaInterstitialAgent
import com.velvovik.adapters.nivolppa.NivolppaRewardedAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.nivolppa.impl.uj
import com.nivolppa.sdk.nivolppaPrivacySettings
import com.nivolppa.sdk.nivolppaSdk
import com.nivolppa.sdk.nivolppaTargetingData.Gender
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class NivolppaAdapterTest {
    private val info = MediationInfo(
        JSONObject().put("inter_zoneID", "inter").put("reward_zoneID", "reward").put("banner_zoneID", "banner")
    )
    private lateinit var activity: Activity
    private lateinit var sdk: nivolppaSdk

    @Before
    fun setUp() {
        activity = startHost()
        sdk = nivolppaSdk.getInstance(activity)
    }

    private fun adapter(key: String = NIVOLPPA_KEY) = nivolppaAdapter().apply { appID = key }

    private fun initialized() = adapter().apply { initMain() }.also { idle() }

    @Test
    fun integrationAndVerifyErrors() {
        assertNull(adapter().getIntegrationError(activity))
        // No meta-data block at all is accepted too.
        startHost(null)
        assertNull(adapter().getIntegrationError(activity))
        startHost(Bundle().apply { putString("nivolppa.sdk.key", NIVOLPPA_KEY) })
        // A key in the manifest meta-data is reported, with a request to remove it.
        assertTrue(adapter().getIntegrationError(activity)!!.contains("remove <meta-data> with 'nivolppa.sdk.key'"))
        assertEquals("AppId is empty", adapter("").getVerifyError())
        // Dropping one character from the key makes it invalid.
        assertEquals("AppId is invalid", adapter(NIVOLPPA_KEY.drop(1)).getVerifyError())
        assertNull(adapter().getVerifyError())
    }

    @Test
    fun initializesAsCasOrMaxAndRefusesAnotherKey() {
        // Gender 1 maps to MALE, 2 to FEMALE and 3 to none; age 30 becomes the current year minus
        // 30, and age 0 leaves the birth year unset.
        CAS.targetingOptions.apply { gender = 1; age = 30; keywords = setOf("puzzle") }
        val cas = initialized()
        assertTrue(cas.isInitialized)
        var configuration = sdk.configuration!!
        assertEquals("cas", configuration.mediationProvider)
        assertEquals("12.5.0.0", configuration.pluginVersion)
        assertEquals(Gender.MALE, configuration.targetingData!!.gender)
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, configuration.targetingData!!.yearOfBirth)
        assertEquals(listOf("puzzle"), configuration.targetingData!!.keywords)
        CAS.targetingOptions.apply { gender = 2 }
        initialized()
        assertEquals(Gender.FEMALE, sdk.configuration!!.targetingData!!.gender)
        CAS.targetingOptions.apply { gender = 3; age = 0 }
        initialized()
        assertNull(sdk.configuration!!.targetingData!!.gender)
        assertNull(sdk.configuration!!.targetingData!!.yearOfBirth)

        // Non-empty ad unit ids switch to the max provider; the finally block clears them so later
        // tests get cas.
        NivolppaAdapterUtils.setAdUnitIds(listOf("max-unit"))
        try {
            assertTrue(initialized().isInitialized)
        } finally {
            NivolppaAdapterUtils.setAdUnitIds(emptyList())
        }
        configuration = sdk.configuration!!
        assertEquals("max", configuration.mediationProvider)
        assertEquals(listOf("max-unit"), configuration.adUnitIds)
        // The max configuration carries the host activity as its context and sets the
        // auto_init_mediation_debugger property to false.
        assertSame(activity, configuration.context)
        assertEquals(false, sdk.properties[uj.d["auto_init_mediation_debugger"]])

        val other = adapter(NIVOLPPA_KEY.reversed()).apply { initMain() }
        // A second key is refused with an init error, and the SDK keeps the first.
        assertEquals("Invalid App Id in manifest", other.initError)
        assertEquals(NIVOLPPA_KEY, sdk.sdkKey)
    }

    @Test
    fun privacyDebugAndMuteCallbacks() {
        val adapter = initialized()
        adapter.privacySettings.apply { consentGDPR = true; outSaleCCPA = false; appliesCOPPA = true }
        adapter.onUserPrivacyChanged(adapter.privacySettings)
        // Consent, do-not-sell and age restriction follow consentGDPR, outSaleCCPA and
        // appliesCOPPA.
        assertEquals(listOf(true, false, true), nivolppaPrivacySettings.run { listOf(userConsent, doNotSell, ageRestrictedUser) })
        adapter.privacySettings.consentGDPR = null
        adapter.onUserPrivacyChanged(adapter.privacySettings)
        // A null consentGDPR leaves the earlier consent unchanged.
        assertEquals(true, nivolppaPrivacySettings.userConsent)
        adapter.onDebugModeChanged(true)
        adapter.onMuteAdSoundsChanged(true)
        assertTrue(sdk.settings.verboseLoggingEnabled && sdk.settings.isMuted)
        adapter.onDebugModeChanged(false)
        assertFalse(sdk.settings.verboseLoggingEnabled)
    }

    @Test
    fun interstitialShows() {
        val agent = initialized().initInterstitial(info)
        agent.requestAd()
        idle()
        // Draining the looper delivers the load, after which the ad counts as cached.
        assertTrue(agent.isAdCached())
        agent.showAd(activity)
        idle()
        assertEquals(listOf("loaded", "shown", "closed"), agent.events)
    }

    @Test
    fun rewardCompletesOnlyWhenVerified() {
        val agent = initialized().initRewarded(info) as NivolppaRewardedAgent
        // Quota, rejection and failed-validation callbacks add no events; only a verified reward
        // reports completed.
        agent.userOverQuota(null, null)
        agent.userRewardRejected(null, null)
        agent.validationRequestFailed(null, 500)
        assertTrue(agent.events.isEmpty())
        assertEquals(listOf("loaded", "shown", "completed", "closed"), agent.play(activity))
    }

    @Test
    fun zoneBannerForHeightsFrom50ButNotMediumRectangle() {
        val adapter = initialized()
        assertTrue(adapter.initBanner(info, AdSize(728, 90)) is NivolppaBannerAgent)
        // Medium rectangle and a height below 50 are refused with UnsupportedOperationException.
        for (size in listOf(AdSize.MEDIUM_RECTANGLE, AdSize(320, 32))) {
            assertTrue(runCatching { adapter.initBanner(info, size) }.exceptionOrNull() is UnsupportedOperationException)
        }
        val banner = adapter.initBanner(info, AdSize(320, 50))
        // Calling resume before the first load leaves the later events unchanged.
        banner.resume()
        assertEquals(listOf("loaded", "clicked"), banner.play(activity))
        val view = banner.view
        banner.requestAd()
        idle()
        // A second request keeps the same view.
        assertSame(view, banner.view)
        banner.disposeAd()
        assertNull(banner.view)
    }

    @Test
    fun loadErrorsAreMapped() {
        // Known codes map to host codes 2, 6 and 3, or to a message with code 0; an unknown code
        // such as -5 reports UNSPECIFIED_ERROR with the code.
        val expected = mapOf(
            -1009 to "failed 2 Error", -900 to "failed 6 Error",
            -800 to "failed 0 Invalid response or wrong OS", -22 to "failed 0 Not initialized", 204 to "failed 3 Error",
            -201 to "failed 0 Device memory may be out of space", -5 to "failed 0 UNSPECIFIED_ERROR -5"
        )
        for ((code, event) in expected) {
            // A fresh agent per code keeps each events list to a single entry.
            val agent = NivolppaInterstitialAgent("inter", sdk)
            agent.failedToReceiveAd(code)
            assertEquals(listOf(event), agent.events)
        }
    }
}

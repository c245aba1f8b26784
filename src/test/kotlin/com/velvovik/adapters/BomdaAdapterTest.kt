/*
 * Checks the bomda adapter under Robolectric: manifest checks, SDK version, the memory rule on
 * Android 8, the ways initMain completes, privacy and mute forwarding, and each ad format played
 * through the host helper. setUp gives every test an activity whose manifest holds BOMDA_APP_ID,
 * marks the network named there as active and empties the locked-network set. That set and the
 * MobileAds flags are static and would otherwise carry over between tests.
 */
package com.velvovik.adapters

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import com.velvovik.adapters.bomda.BannerAgent
import com.velvovik.adapters.bomda.InterstitialAgent
import com.velvovik.adapters.bomda.NativeBannerAgent
import com.velvovik.adapters.largetnim.BiddingAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CASAppOpen
import com.egdirbm.msdk.out.MBridgeIds
import com.google.android.gms.sda.AdError
import com.google.android.gms.sda.MobileAds
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BomdaAdapterTest {
    private val unit = "ca-app-pub-3940256099942544/"
    private val otherId = "ca-app-pub-1234567890123456~1234567890"
    /**
     * Each format reads its own key: initInterstitial, initRewarded and initBanner each take one
     * unit id from here.
     */
    private val info = MediationInfo(
        JSONObject().put("inter_AdUnit", unit + "1").put("reward_AdUnit", unit + "2").put("banner_AdUnit", unit + "3")
    )
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startHost(appIdMetaData(BOMDA_APP_ID))
        AdNetwork.activeNetworks.add("IronSource")
        MediationAdapter.lockedNetworks.clear()
    }

    private fun appIdMetaData(id: String) = Bundle().apply { putString(BOMDA_ID_KEY, id) }

    private fun adapter(id: String = BOMDA_APP_ID) = bomdaAdapter().apply { appID = id }

    @Test
    fun integrationErrors() {
        assertNull(adapter().getIntegrationError(activity))
        // An adapter id that differs from the manifest's BOMDA_APP_ID yields an error naming both
        // ids.
        assertTrue(adapter(otherId).getIntegrationError(activity)!!.contains("replace '$BOMDA_APP_ID' to a valid '$otherId'"))
        startHost(appIdMetaData(otherId))
        // With another id in the manifest, an adapter still holding BOMDA_APP_ID passes.
        assertNull(adapter().getIntegrationError(activity))
        startHost(Bundle())
        assertTrue(adapter().getIntegrationError(activity)!!.contains("Please add <meta-data>"))
        AdNetwork.activeNetworks.remove("IronSource")
        // Once the network added in setUp is no longer active, the error asks for that network's
        // adapter to be integrated.
        assertTrue(adapter().getIntegrationError(activity)!!.contains("integrate the IronSource adapter"))
    }

    @Test
    fun verifyErrorsAndVersion() {
        assertEquals("23.0.0", adapter().getVersionAndVerify())
        assertNull(adapter().getVerifyError())
        // Verify errors follow the manifest meta-data, not the adapter's appID, which stays
        // BOMDA_APP_ID here.
        startHost(appIdMetaData("ca-app-pub-123~456"))
        assertEquals("Invalid application ID", adapter().getVerifyError())
        startHost(Bundle())
        assertEquals("Missing application ID", adapter().getVerifyError())
    }

    @Test
    fun android8WithLowMemoryIsNotSupported() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to 26 and restored in finally so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 26)
        try {
            val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The lower total memory yields the Android 8 error, and the higher one clears it.
            shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1_468_006_400 })
            assertEquals("Not supported Android 8", adapter().getVerifyError())
            shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 1_572_864_000 })
            assertNull(adapter().getVerifyError())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun initializationModes() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        // The stored gad_rdp value shows afterwards whether initialization removed it.
        preferences.edit().putString("gad_rdp", "1").commit()
        val byListener = adapter()
        byListener.initMain()
        // While a normal initialization is pending, the network set in setUp stays locked and
        // isInitialized is false; only draining the main looper completes it.
        assertEquals(setOf("IronSource"), MediationAdapter.lockedNetworks)
        assertFalse(byListener.isInitialized)
        idle()
        assertTrue(byListener.isInitialized)
        assertTrue(MediationAdapter.lockedNetworks.isEmpty())
        assertFalse(preferences.contains("gad_rdp"))

        // The flag is static, so each mode starts from false.
        MobileAds.adapterInitDisabled = false
        // After migrating to largetnim, initMain completes at once, locks nothing and disables the
        // SDK's adapter initialization.
        val migrated = adapter().apply { migrateToMediation("largetnim", 2, info) }
        migrated.initMain()
        assertTrue(migrated.isInitialized)
        assertTrue(MediationAdapter.lockedNetworks.isEmpty())
        assertTrue(MobileAds.adapterInitDisabled)

        MobileAds.adapterInitDisabled = false
        // Joining own mediation with a bidding unit waits for the looper again and leaves adapter
        // initialization enabled.
        val own = adapter().apply { connectToOwnMediation(BiddingAgent(2, info, MBridgeIds("", "u"), null)) }
        own.initMain()
        assertFalse(own.isInitialized)
        idle()
        assertTrue(own.isInitialized)
        assertFalse(MobileAds.adapterInitDisabled)

        val timedOut = adapter()
        timedOut.initMain()
        // A timeout alone marks the adapter initialized and releases the lock.
        timedOut.onInitializeTimeout()
        assertTrue(timedOut.isInitialized)
        assertTrue(MediationAdapter.lockedNetworks.isEmpty())
    }

    @Test
    fun childDirectedTagAndMute() {
        val adapter = adapter()
        adapter.privacySettings.appliesCOPPA = false
        adapter.settings.mutedAdSounds = true
        adapter.initMain()
        val configuration = MobileAds.getRequestConfiguration()
        // appliesCOPPA false becomes tag 0, true becomes 1 and null becomes -1.
        assertEquals(0, configuration.tagForChildDirectedTreatment)
        assertTrue(MobileAds.muted)
        adapter.onUserPrivacyChanged(adapter.privacySettings)
        // Reporting unchanged privacy settings keeps the same configuration instance, so nothing
        // is rebuilt.
        assertSame(configuration, MobileAds.getRequestConfiguration())
        adapter.privacySettings.appliesCOPPA = true
        adapter.onUserPrivacyChanged(adapter.privacySettings)
        assertEquals(1, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        adapter.privacySettings.appliesCOPPA = null
        adapter.onUserPrivacyChanged(adapter.privacySettings)
        assertEquals(-1, MobileAds.getRequestConfiguration().tagForChildDirectedTreatment)
        adapter.onMuteAdSoundsChanged(false)
        assertFalse(MobileAds.muted)
    }

    @Test
    fun interstitialShowsAndMapsLoadErrors() {
        val agent = adapter().initInterstitial(info)
        // After the ad is shown and closed, it no longer counts as cached.
        assertEquals(listOf("loaded", "shown", "closed"), agent.play(activity))
        assertFalse(agent.isAdCached())
        // The cast exposes the SDK listener so load errors can be fed in directly.
        agent as InterstitialAgent
        agent.onFailedToLoad(AdError(AdError.NETWORK_ERROR, "offline"))
        agent.onFailedToLoad(AdError(AdError.NO_FILL, "no fill"))
        agent.onFailedToLoad(AdError(7, "internal"))
        // events keeps accumulating, so drop(3) skips the three from play. A network error maps to
        // 2, no fill to 3, and other codes to 0 with the SDK message.
        assertEquals(listOf("failed 2 Error", "failed 3 Error", "failed 0 internal"), agent.events.drop(3))
        // A unit id without the expected form makes initInterstitial throw with the key and value
        // in its message.
        val error = runCatching { adapter().initInterstitial(MediationInfo(JSONObject().put("inter_AdUnit", "1234"))) }
        assertEquals("Invalid id: inter_AdUnit = 1234", error.exceptionOrNull()!!.message)
    }

    @Test
    fun rewardedCompletes() {
        // The reward callback adds completed between shown and closed.
        assertEquals(listOf("loaded", "shown", "completed", "closed"), adapter().initRewarded(info).play(activity))
    }

    @Test
    fun bannerAndNativeBanner() {
        val banner = adapter().initBanner(info, AdSize(320, 50))
        // Only the banner_AdUnit key is present, so the plain banner agent is chosen.
        assertTrue(banner is BannerAgent && banner !is NativeBannerAgent)
        assertEquals(listOf("loaded", "clicked"), banner.play(activity))
        banner.disposeAd()
        assertNull(banner.view)
        // A banner_nativeId key selects the native banner agent.
        val native = adapter().initBanner(MediationInfo(JSONObject().put("banner_nativeId", unit + "4")), AdSize(320, 50))
        assertTrue(native is NativeBannerAgent)
        assertEquals(listOf("loaded", "clicked"), native.play(activity))
    }

    @Test
    fun appOpenAdShows() {
        // initAppOpenAd is typed as the app-open interface, so it is cast to reach play.
        assertEquals(listOf("loaded", "shown", "closed"), (adapter().initAppOpenAd(unit + "5", CASAppOpen()) as MediationAgent).play(activity))
    }
}

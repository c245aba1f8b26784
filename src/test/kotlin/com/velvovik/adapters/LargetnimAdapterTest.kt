/*
 * Checks the largetnim adapter: settings parsing and verify errors, initialization success and
 * failure, when consent and privacy flags reach the SDK, and bidding for each supported ad type
 * followed by loading and showing the winner. Each test gets a fresh host activity. adapter()
 * builds an adapter already fed with info, whose app id, key and units cover all three formats.
 */
package com.velvovik.adapters

import android.app.Activity
import com.velvovik.adapters.largetnim.BiddingAgent
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize
import com.egdirbm.msdk.MBridgeConstans
import com.egdirbm.msdk.out.MBBannerView
import com.egdirbm.msdk.out.MBridgeSDKFactory
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LargetnimAdapterTest {
    private val info = MediationInfo(
        JSONObject().put("appId", "144002").put("apiKey", "7c22942b").put("banner_placement", "11")
            .put("banner_unit", "21").put("inter_unit", "22").put("reward_unit", "23")
    )
    /**
     * The SDK singleton holds the privacy values that the consent test reads back.
     */
    private val sdk = MBridgeSDKFactory.getMBridgeSDK()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startHost()
    }

    private fun adapter() = largetnimAdapter().apply { prepareSettings(info) }

    @Test
    fun settingsVerifyAndVersion() {
        val adapter = largetnimAdapter()
        assertEquals("App Id is empty", adapter.getVerifyError())
        adapter.prepareSettings(MediationInfo(JSONObject().put("appId", "1")))
        assertEquals("AppKey is empty", adapter.getVerifyError())
        // A later prepareSettings without appId keeps the stored app id, and even a new appId
        // leaves "1" in place.
        adapter.prepareSettings(MediationInfo(JSONObject().put("apiKey", "k")))
        assertEquals("1", adapter.appID)
        assertNull(adapter.getVerifyError())
        adapter.prepareSettings(info)
        assertEquals("1", adapter.appID)
        assertEquals("MAL_16.7.41", adapter.getVersionAndVerify())
    }

    @Test
    fun initializationSucceedsOrFails() {
        val adapter = adapter()
        adapter.settings.debugMode = true
        adapter.initMain()
        idle()
        assertTrue(MBridgeConstans.DEBUG)
        assertTrue(adapter.isInitialized)

        val noKey = largetnimAdapter().apply { prepareSettings(MediationInfo(JSONObject().put("appId", "1"))) }
        noKey.initMain()
        idle()
        assertEquals("App id or app key is empty", noKey.initError)
        // onInitFail with null records the text Null.
        noKey.onInitFail(null)
        assertEquals("Null", noKey.initError)
        // A bare Activity not built by Robolectric makes run throw, and the exception text becomes
        // initError.
        ContextService.activity = Activity()
        noKey.run()
        assertTrue(noKey.initError!!.startsWith("java.lang.NullPointerException"))
    }

    @Test
    fun consentIsReappliedOnlyWhenMigratingToBomda() {
        val adapter = adapter()
        val privacy = adapter.privacySettings
        privacy.consentGDPR = false
        adapter.initMain()
        // initMain applies consentGDPR false as status 0 and authority_all_info 0.
        assertEquals(0, sdk.consentStatus)
        assertEquals(0, sdk.userPrivateInfo["authority_all_info"])
        privacy.consentGDPR = true
        // Migrating to nivolppa leaves the old consent; migrating to bomda reapplies the new true
        // value.
        adapter.migrateToMediation("nivolppa", 2, info)
        assertEquals(0, sdk.consentStatus)
        adapter.migrateToMediation("bomda", 2, info)
        assertEquals(1, sdk.consentStatus)

        privacy.consentGDPR = null
        // The SDK fields are nulled first so the next checks show only what the reapplication
        // writes.
        sdk.doNotTrack = null
        sdk.coppa = null
        privacy.outSaleCCPA = false
        adapter.migrateToMediation("bomda", 2, info)
        // Null consent clears the status, and with outSaleCCPA false, do-not-track and coppa stay
        // null.
        assertNull(sdk.consentStatus)
        assertNull(sdk.doNotTrack)
        assertNull(sdk.coppa)
        privacy.outSaleCCPA = true
        privacy.appliesCOPPA = false
        adapter.migrateToMediation("bomda", 2, info)
        // outSaleCCPA true sets do-not-track, and appliesCOPPA false is written as coppa false.
        assertEquals(true, sdk.doNotTrack)
        assertEquals(false, sdk.coppa)
    }

    @Test
    fun bidWinsThenLoadsAndShows() {
        val adapter = adapter()
        // Types 8 and 64, and an info without units, give no bidding unit.
        assertNull(adapter.initBidding(8, info, null))
        assertNull(adapter.initBidding(64, info, null))
        assertNull(adapter.initBidding(2, MediationInfo(JSONObject()), null))
        val expected = mapOf(
            1 to listOf("loaded", "clicked"),
            2 to listOf("loaded", "shown", "closed"),
            4 to listOf("loaded", "shown", "completed", "closed")
        )
        for ((adType, events) in expected) {
            val unit = adapter.initBidding(adType, info, if (adType == 1) AdSize(320, 50) else null)!!
            unit.bid()
            idle()
            // Every successful bid here reports price 1.0.
            assertEquals(1.0, unit.price)
            assertEquals(events, unit.getWinnerAgent().play(activity))
        }

        val failed = adapter.initBidding(2, info, null) as BiddingAgent
        failed.onBidFail("No bid")
        // A failed bid stores its message as bidError.
        assertEquals("No bid", failed.bidError)
    }

    @Test
    fun bannerSizeAboveMediumRectangleUsesType2() {
        // A 300 by 600 banner becomes size type 2, while 300 by 250 becomes type 5 with its width
        // and height kept.
        val unit = adapter().initBidding(1, info, AdSize(300, 600))!!
        val agent = unit.getWinnerAgent() as MediationBannerAgent
        agent.requestAd()
        assertEquals(2, (agent.view as MBBannerView).size.type)
        val small = adapter().initBidding(1, info, AdSize(300, 250))!!.getWinnerAgent() as MediationBannerAgent
        small.requestAd()
        val size = (small.view as MBBannerView).size
        assertEquals(listOf(5, 300, 250), listOf(size.type, size.width, size.height))
    }
}

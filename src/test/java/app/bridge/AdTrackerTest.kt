/*
 * Checks the ad events AdTracker sends to analytics, read back from the log by events(). Every
 * event is named ad_event, with its own kind in the name parameter and meditation=topon; each
 * action adds its own keys, and null arguments leave their keys out.
 */
package app.bridge

import app.bridge.AdTracker.AdAction
import com.anythink.core.api.ATAdInfo
import com.torvavel.forecast.events
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdTrackerTest {
    private val tracker = AdTracker.instance

    /**
     * Asserts that the newest logged event is ad_event and returns its parameters, so it must be
     * called right after the report it checks.
     */
    private fun lastAdEvent(): Map<String, String> = events().last().also { assertEquals("ad_event", it.first) }.second

    @Test
    fun initEventsAndRandomIds() {
        tracker.reportInit()
        assertEquals(mapOf("meditation" to "topon", "name" to "ad_init"), lastAdEvent())
        tracker.reportInitSuccess(System.currentTimeMillis() - 50)
        val success = lastAdEvent()
        assertEquals("ad_init_success", success["name"])
        // The start time was taken 50 ms earlier, so the measured duration cannot be less than 50.
        assertTrue(success["duration"]!!.toLong() >= 50)
        assertTrue(tracker.randomId().toInt() in 11111111..99999998)
    }

    @Test
    fun everyActionCarriesRevenueExceptCloseAndErrorsOnlyOnStartShow() {
        val names = mapOf(
            AdAction.MeditationCallBack to "ad_meditation_callBack",
            AdAction.StartShowCallback to "ad_start_show_callBack",
            AdAction.Click to "ad_click",
            AdAction.Reward to "ad_reward",
            AdAction.Close to "ad_close",
        )
        // An ecpm of 2.5 is expected back as revenue 0.0025, which is 2.5 / 1000, and an empty
        // currency is expected as USD.
        val info = ATAdInfo("pangle", "np1", 2.5, "", "scene1")
        for ((action, name) in names) {
            tracker.reportAdEvent(action, "r1", "a1", "p1", AdTracker.AdType.Inter, System.currentTimeMillis(), "E7", "timeout", info)
            // The duration depends on the clock, so it is removed before the comparison.
            val event = lastAdEvent() - "duration"
            val expected = mutableMapOf(
                "requestId" to "r1", "adId" to "a1", "placementId" to "p1", "adType" to "2", "meditation" to "topon",
                "sceneId" to "scene1", "networkName" to "pangle", "networkPlacementId" to "np1", "name" to name,
            )
            if (action != AdAction.Close) expected += mapOf("revenue" to "0.0025", "currency" to "USD", "revenueType" to "0")
            if (action == AdAction.StartShowCallback) expected += mapOf("errorCode" to "E7", "errorMsg" to "timeout")
            assertEquals(expected, event)
        }
        // A null info and empty error strings leave only the base keys and duration; all the
        // network, scene and revenue keys drop out.
        tracker.reportAdEvent(AdAction.Reward, "r1", "a1", "p1", AdTracker.AdType.Banner, 0, "", "", null)
        assertEquals(setOf("requestId", "adId", "placementId", "adType", "duration", "meditation", "name"), lastAdEvent().keys)
    }

    @Test
    fun startShowLeavesOutNullArguments() {
        // Null second and fourth arguments remove their keys, and adState 3 is sent as the string
        // "3".
        tracker.reportStartShow("a1", null, "p1", null, 3)
        assertEquals(
            mapOf("adId" to "a1", "placementId" to "p1", "adState" to "3", "meditation" to "topon", "name" to "ad_start_show"),
            lastAdEvent(),
        )
    }
}

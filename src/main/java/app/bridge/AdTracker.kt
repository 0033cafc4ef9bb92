/*
 * Builds analytics bundles for ad lifecycle events and sends every one through
 * FirebaseEventLogger.instance as a single "ad_event", with the specific event carried in the
 * "name" parameter. reportInit and reportInitSuccess mark SDK setup. reportAdEvent covers
 * callbacks that may carry an ATAdInfo, and reportStartShow records a show request with only the
 * fields it was given. Each report builds a fresh Bundle and tags it with platformName under
 * "meditation". It then passes the bundle to sendAdEvent, which adds the name and forwards it.
 */
package app.bridge

import android.os.Bundle
import android.text.TextUtils
import com.anythink.core.api.ATAdInfo
import com.anythink.flutter.utils.MsgTools
import kotlin.random.Random

class AdTracker {

    /**
     * code is the integer reportAdEvent writes under "adType"; reportStartShow takes a raw Int
     * instead.
     */
    enum class AdType(val code: Int) {
        Splash(1),
        Inter(2),
        RewardVideo(3),
        Native(4),
        Banner(5),
        RewardInter(6),
        NativeInter(7)
    }

    enum class AdAction(private val code: Int) {
        MeditationCallBack(1),
        StartShowCallback(2),
        Click(3),
        Reward(4),
        Close(5)
    }

    private val platformName = "topon"

    /**
     * Adds mediation details from the ad info. Close events get the network and scene fields but
     * no revenue, currency or revenueType.
     */
    private fun putAdInfo(adAction: AdAction, info: ATAdInfo, bundle: Bundle) {
        val networkName = info.networkName
        val networkPlacementId = info.networkPlacementId
        // eCPM is per thousand impressions
        val revenue = info.ecpm / 1000.0f
        // TextUtils.isEmpty is true for null as well as "", so both fall back to USD.
        val currency = when {
            TextUtils.isEmpty(info.currency) -> "USD"
            else -> info.currency
        }
        bundle.putString("sceneId", info.scenarioId)
        bundle.putString("networkName", networkName)
        bundle.putString("networkPlacementId", networkPlacementId)
        if (adAction != AdAction.Close) {
            bundle.putDouble("revenue", revenue)
            bundle.putString("currency", currency)
            bundle.putInt("revenueType", 0)
        }
    }

    private fun logAdDebug(message: String) {
        MsgTools.printMsg("ad event -----\n  $message")
    }

    private fun sendAdEvent(eventName: String, bundle: Bundle) {
        // This is logged before "name" is added, so the debug line shows the bundle without it.
        logAdDebug("eventName=$eventName bundle= $bundle")
        bundle.putString("name", eventName)
        FirebaseEventLogger.instance.logEvent("ad_event", bundle)
    }

    fun randomId(): String {
        // nextInt excludes the upper bound, so results run from 11111111 to 99999998 and are
        // always eight digits.
        return Random.nextInt(11111111, 99999999).toString()
    }

    fun reportInit() {
        val bundle = Bundle()
        bundle.putString("meditation", platformName)
        sendAdEvent("ad_init", bundle)
    }

    fun reportInitSuccess(startTime: Long) {
        // Elapsed milliseconds since startTime; a start taken 1500 ms earlier gives 1500.
        val duration = System.currentTimeMillis() - startTime
        val bundle = Bundle()
        bundle.putLong("duration", duration)
        bundle.putString("meditation", platformName)
        sendAdEvent("ad_init_success", bundle)
    }

    fun reportAdEvent(
        adAction: AdAction,
        requestId: String,
        adId: String,
        placementId: String,
        adType: AdType,
        startTime: Long,
        errorCode: String,
        errorMsg: String,
        info: ATAdInfo?
    ) {
        val duration = System.currentTimeMillis() - startTime
        val bundle = Bundle()
        bundle.putString("requestId", requestId)
        bundle.putString("adId", adId)
        bundle.putString("placementId", placementId)
        bundle.putInt("adType", adType.code)
        bundle.putLong("duration", duration)
        bundle.putString("meditation", platformName)
        if (info != null) {
            putAdInfo(adAction, info, bundle)
        }
        // Only StartShowCallback records errorCode and errorMsg; the other actions ignore those
        // arguments.
        val eventName = when (adAction) {
            AdAction.MeditationCallBack -> "ad_meditation_callBack"
            AdAction.StartShowCallback -> {
                bundle.putString("errorCode", errorCode)
                bundle.putString("errorMsg", errorMsg)
                "ad_start_show_callBack"
            }
            AdAction.Click -> "ad_click"
            AdAction.Reward -> "ad_reward"
            AdAction.Close -> "ad_close"
        }
        sendAdEvent(eventName, bundle)
    }

    fun reportStartShow(adId: String?, sceneId: String?, placementId: String?, adType: Int?, adState: Int?) {
        logAdDebug("startShow")
        // Null arguments are left out of the bundle rather than stored as null.
        val bundle = Bundle().apply {
            adId?.let { putString("adId", it) }
            sceneId?.let { putString("sceneId", it) }
            placementId?.let { putString("placementId", it) }
            adType?.let { putInt("adType", it) }
            adState?.let { putInt("adState", it) }
            putString("meditation", platformName)
        }
        sendAdEvent("ad_start_show", bundle)
    }

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdTracker() }
    }
}

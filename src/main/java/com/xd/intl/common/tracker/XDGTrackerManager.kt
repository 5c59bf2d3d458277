/*
 * Every event helper here funnels into trackEvent(eventName, map), which drops a null or empty
 * name with a warning and otherwise sends the same name and parameters to AppsFlyer, with the
 * Application from LifeUtil, and to TapDB as a JSONObject. The trackUser overloads feed TapDB
 * only: one sets the user id, which defaults to the logged-in user, and one sets the role. init
 * only switches AppsFlyer debug logging. Callers share one instance through getInstance.
 */
package com.xd.intl.common.tracker

import com.appsflyer.AFInAppEventParameterName
import com.appsflyer.AFInAppEventType
import com.appsflyer.AppsFlyerLib
import com.tds.tapdb.sdk.TapDB
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.StringUtils
import com.xd.intl.common.utils.XDLogger
import org.json.JSONObject

/**
 * Sends the game's analytics to the trackers the SDK carries: events to AppsFlyer and TapDB, the
 * user and role to TapDB.
 */
class XDGTrackerManager private constructor() {

    fun init() {
        // Logs stay off when EnvHelper.isLogDebuggable is false, including when no Application can
        // be found yet.
        AppsFlyerLib.getInstance().setDebugLog(EnvHelper.isLogDebuggable())
    }

    fun trackUser(userId: String?) {
        // Both null and "" are rejected, so TapDB never gets an empty user.
        if (userId.isNullOrEmpty()) {
            XDLogger.w("trackUser: userId is empty")
            return
        }
        TapDB.setUser(userId)
    }

    /**
     * Tracks the logged-in user, if any.
     */
    fun trackUser() {
        // With no logged-in user the id is null, so this only logs the warning.
        trackUser(GlobalUserStore.getCurrentXDUser()?.id)
    }

    fun trackUser(roleId: String?, roleName: String?, serverId: String?, level: Int) {
        TapDB.setRole(roleId.orEmpty(), roleName.orEmpty(), serverId.orEmpty(), level)
    }

    fun setAFCustomerId(customerId: String?) {
        AppsFlyerLib.getInstance().setCustomerUserId(customerId)
    }

    fun trackEvent(eventName: String?) {
        // Both trackers still get the event; TapDB receives an empty JSONObject.
        trackEvent(eventName, emptyMap())
    }

    fun trackEvent(eventName: String?, eventsMap: Map<String, Any>) {
        if (eventName.isNullOrEmpty()) {
            XDLogger.w("trackEvent: eventName is empty")
            return
        }
        // LifeUtil.getApp throws IllegalStateException when no Application can be found, and then
        // TapDB is not reached either.
        AppsFlyerLib.getInstance().logEvent(LifeUtil.getApp(), eventName, eventsMap)
        TapDB.trackEvent(eventName, JSONObject(eventsMap))
    }

    fun eventCompletedTutorial() {
        trackEvent(AFInAppEventType.TUTORIAL_COMPLETION)
    }

    fun eventCreateRole() {
        trackEvent(EVENT_CREATE_ROLE)
    }

    fun trackAchievement() {
        trackEvent(AFInAppEventType.ACHIEVEMENT_UNLOCKED)
    }

    /**
     * revenue and quantity arrive as text and are sent as numbers.
     */
    fun trackPurchaseEvent(orderId: String?, productId: String?, revenue: String?, currency: String?, quantity: String?) {
        // Null text fields become "" because the map's values are typed Any, which cannot hold
        // null.
        trackEvent(
            AFInAppEventType.PURCHASE, mapOf(
                AFInAppEventParameterName.ORDER_ID to orderId.orEmpty(),
                AFInAppEventParameterName.CONTENT_ID to productId.orEmpty(),
                AFInAppEventParameterName.REVENUE to StringUtils.toDouble(revenue),
                AFInAppEventParameterName.CURRENCY to currency.orEmpty(),
                AFInAppEventParameterName.QUANTITY to StringUtils.toInt(quantity)
            )
        )
    }

    companion object {
        private const val EVENT_CREATE_ROLE = "create_role"

        /**
         * SYNCHRONIZED makes concurrent first calls share a single instance.
         */
        private val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XDGTrackerManager() }

        @JvmStatic
        fun getInstance(): XDGTrackerManager = singleton
    }
}

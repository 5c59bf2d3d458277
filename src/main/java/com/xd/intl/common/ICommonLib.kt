/*
 * The core module's public contract for games. A game calls init first and learns the outcome
 * through XDGInitCallback, as GameActivity does before it starts payment. The SDK's other modules
 * reach isInitialized, report and trackEvent through the static forwarders in XDGSDK.
 */
package com.xd.intl.common

import android.app.Activity
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback

/**
 * The public contract of the core module, implemented by XDCommonCore.instance.
 */
interface ICommonLib {
    /**
     * The callback's boolean carries the outcome; GameActivity starts the payment module only when
     * it is true.
     */
    fun init(activity: Activity?, callback: XDGInitCallback?)

    fun initWithConfig(activity: Activity?, xdConfig: XDConfig?, callback: XDGInitCallback?)

    fun isInitialized(): Boolean

    fun setLanguage(lang: Int)

    fun report(serverId: String?, roleId: String?, roleName: String?)

    fun trackUser(userId: String?)

    fun trackUser()

    fun trackRole(serverId: String?, roleId: String?, roleName: String?, level: Int)

    fun setAFCustomerId(customerId: String?)

    fun trackEvent(eventName: String?)

    fun trackEvent(eventName: String?, eventsMap: Map<String, Any>)

    fun eventCompletedTutorial()

    fun eventCreateRole()

    fun trackAchievement()

    fun storeReview()

    /**
     * Region info can come from the IP lookup at /ip/v1/area, mapped by
     * IpAreaResponse.mapToRegionInfo.
     */
    fun getRegionInfo(callback: Callback<XDGRegionInfo>?)

    fun showDetailAgreement(url: String?)

    fun setExitHandler(exitCallback: IExitCallback?)

    fun validateWithCaptcha(activity: Activity?, sceneId: String?, callback: XDGCaptchaResultCallback?)

    fun openWebPage(activity: Activity?, url: String?, callback: WebActionCallback?)

    fun preloadWebPage(activity: Activity?, url: String?)
}

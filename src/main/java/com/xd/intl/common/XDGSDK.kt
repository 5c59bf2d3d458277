package com.xd.intl.common

/**
 * Static entry point for the SDK's other modules; each call forwards to XDCommonCore.instance.
 */
object XDGSDK {

    @JvmStatic
    fun isInitialized(): Boolean = XDCommonCore.instance.isInitialized()

    @JvmStatic
    fun report(serverId: String?, roleId: String?, roleName: String?) {
        XDCommonCore.instance.report(serverId, roleId, roleName)
    }

    @JvmStatic
    fun trackEvent(eventName: String?, eventsMap: Map<String, Any>) {
        XDCommonCore.instance.trackEvent(eventName, eventsMap)
    }
}

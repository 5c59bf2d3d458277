package com.xd.intl.common.utils

/**
 * Debug switches for testing a game's integration.
 */
object D4MUtils {

    /**
     * When on, SDK init uploads the game's local XDConfig so its settings can be checked on the
     * server, and toasts the outcome. Off by default.
     */
    @JvmStatic
    @Volatile
    var configUploadEnable: Boolean = false
}

package com.xd.intl.common.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * An in-process channel, one per name, with at most one receiver: a new receiver replaces the
 * old one. A broadcast is delivered at once on the sender's thread, and is lost when no receiver
 * is registered.
 */
class SimpleLocalBroadcastManager private constructor(private val name: String) {

    @Volatile
    private var receiver: ((action: Int, extras: Map<String, Any?>?) -> Unit)? = null

    fun registerReceiver(receiver: (action: Int, extras: Map<String, Any?>?) -> Unit) {
        this.receiver = receiver
    }

    fun unRegisterReceiver() {
        receiver = null
    }

    fun sendBroadcast(action: Int, extras: Map<String, Any?>?) {
        val current = receiver
        if (current == null) {
            XDLogger.w("broadcast $action on $name has no receiver")
            return
        }
        current(action, extras)
    }

    companion object {
        private val managers = ConcurrentHashMap<String, SimpleLocalBroadcastManager>()

        @JvmStatic
        fun getBroadCastManager(name: String): SimpleLocalBroadcastManager =
            managers.getOrPut(name) { SimpleLocalBroadcastManager(name) }
    }
}

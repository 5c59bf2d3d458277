package com.xd.intl.common.utils

import java.util.concurrent.ConcurrentHashMap

/**
 * Debounce for the SDK's public calls. A call counts as a repeat when the same method called it
 * less than [INTERVAL_MS] ago; different methods never block each other.
 */
object CheckClickHelper {

    private const val INTERVAL_MS = 500L

    private val lastCallTimes = ConcurrentHashMap<String, Long>()

    /**
     * True means a repeat: the caller returns at once. The tip goes to the log.
     */
    @JvmStatic
    fun antiShakeClickWithTips(): Boolean {
        val caller = Throwable().stackTrace.firstOrNull { it.className != CheckClickHelper::class.java.name }
        val key = caller?.let { "${it.className}.${it.methodName}" } ?: ""
        val now = System.currentTimeMillis()
        val last = lastCallTimes.put(key, now)
        if (last != null && now - last in 0 until INTERVAL_MS) {
            XDLogger.w("$key called again within ${INTERVAL_MS}ms, ignored")
            return true
        }
        return false
    }
}

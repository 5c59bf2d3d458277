/*
 * Routes incoming URIs to the first registered handler that accepts them, and turns the handler's
 * outcome or exception into a SchemeResult. Handlers are kept in a copy-on-write list.
 * Registration order decides priority, and dispatch iterates over a snapshot that concurrent
 * register or unregister calls do not disturb.
 */
package com.xd.intl.common.scheme

import android.app.Activity
import android.net.Uri
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.XDLogger
import java.util.concurrent.CopyOnWriteArrayList

object SchemeDispatcher {
    private val TAG = "SchemeDispatcher"
    private val handlers = CopyOnWriteArrayList<SchemeHandler>()

    /**
     * Built from the app package name; for example, package com.example.game gives
     * xd.game.com.example.game.
     */
    val commonScheme: String
        get() = "xd.game.${LifeUtil.getApp().packageName}"

    const val COMMON_SCHEME_HOST = "xd.web.dispatcher"

    fun registerHandler(handler: SchemeHandler) {
        // A handler already in the list (by equals) is ignored, so registering it again does not
        // change its position.
        if (!handlers.contains(handler)) {
            handlers.add(handler)
            if (EnvHelper.isLogDebuggable()) {
                XDLogger.d("SchemeDispatcher registerHandler: ${handler::class.java.simpleName}")
            }
        }
    }

    fun unregisterHandler(handler: SchemeHandler) {
        handlers.remove(handler)
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("SchemeDispatcher unregisterHandler: ${handler::class.java.simpleName}")
        }
    }

    fun clearHandlers() {
        handlers.clear()
        if (EnvHelper.isLogDebuggable()) {
            XDLogger.d("SchemeDispatcher clearHandlers")
        }
    }

    fun dispatch(activity: Activity, uri: Uri): SchemeResult {
        // Only the first handler whose canHandle returns true runs, and later matches are not
        // consulted.
        for (handler in handlers) {
            if (handler.canHandle(uri)) {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("SchemeDispatcher found handler: ${handler::class.java.simpleName} for uri: $uri")
                }
                // An exception from handle is caught and reported as HANDLER_EXCEPTION instead of
                // reaching the activity.
                return try {
                    handler.handle(activity, uri)
                } catch (e: Exception) {
                    XDLogger.e("SchemeDispatcher handler error: ${e.message}")
                    SchemeResult.Error(
                        code = SchemeErrorCode.HANDLER_EXCEPTION,
                        message = "Handler exception: ${e.message}"
                    )
                }
            }
        }

        XDLogger.w("SchemeDispatcher no handler found for uri: $uri")
        return SchemeResult.Error(
            code = SchemeErrorCode.NO_HANDLER_FOUND,
            message = "No handler found for uri: $uri"
        )
    }

    fun canHandle(uri: Uri): Boolean {
        return handlers.any { it.canHandle(uri) }
    }
}

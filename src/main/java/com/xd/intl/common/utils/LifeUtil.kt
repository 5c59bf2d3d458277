package com.xd.intl.common.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.xd.intl.common.lifecycle.ProcessLifecycleManager
import java.lang.ref.WeakReference

/**
 * Holds the host Application and the Activity most recently resumed. init also attaches
 * ProcessLifecycleManager, whose foreground events drive the pending-purchase check.
 */
object LifeUtil {

    @Volatile
    private var app: Application? = null

    private var topActivity: WeakReference<Activity>? = null

    private val topActivityTracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityResumed(activity: Activity) {
            topActivity = WeakReference(activity)
        }
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) {
            if (topActivity?.get() == activity) {
                topActivity = null
            }
        }
    }

    /**
     * Safe to call on every SDK init: the callbacks are registered once per Application.
     */
    @JvmStatic
    fun init(activity: Activity) {
        val application = activity.application
        topActivity = WeakReference(activity)
        if (app === application) return
        app = application
        application.registerActivityLifecycleCallbacks(topActivityTracker)
        ProcessLifecycleManager.attach(application)
        // The manager counts started activities. When init runs after this activity's onStart
        // (its window is already showing), that start is counted here; otherwise the count
        // would go below zero on the next stop and no foreground event would ever come.
        if (activity.window?.peekDecorView()?.isAttachedToWindow == true) {
            ProcessLifecycleManager.onActivityStarted(activity)
        }
    }

    /**
     * Before init, the process's Application is looked up through the framework, so code that
     * runs early (a push service, a lazy config read) still gets one.
     */
    @JvmStatic
    fun getApp(): Application {
        return app ?: currentApplication()
            ?: throw IllegalStateException("LifeUtil is not initialized: call the SDK's init first")
    }

    @JvmStatic
    fun getTopActivity(): Activity? = topActivity?.get()

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun currentApplication(): Application? = runCatching {
        Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication")
            .invoke(null) as? Application
    }.getOrNull()
}

/*
 * Tracks whether any activity in the process is started, and emits one signal each time the app
 * moves to the foreground or the background. After attach registers it with the Application, the
 * start and stop callbacks change a shared counter. The stopSent flag makes the two subjects
 * alternate, so a foreground event is always followed by a background event before the next
 * foreground event.
 */
package com.xd.intl.common.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

internal object ProcessLifecycleManager: Application.ActivityLifecycleCallbacks {

    private var startedActivityCount = 0
    private val attached = AtomicBoolean(false)
    private val foregroundSubject = PublishSubject.create<Unit>()
    private val backgroundSubject = PublishSubject.create<Unit>()
    /**
     * Starts true so that the first started activity counts as coming to the foreground.
     */
    private var stopSent = true

    fun attach(application: Application) {
        // Registering twice would count each start and stop twice, so compareAndSet lets only the
        // first call through.
        if (!attached.compareAndSet(false, true)) return
        application.registerActivityLifecycleCallbacks(this)
    }

    fun observeForeground(): Observable<Unit> = foregroundSubject.hide()

    fun observeBackground(): Observable<Unit> = backgroundSubject.hide()

    override fun onActivityStarted(activity: Activity) {
        val wasBackground = ++startedActivityCount == 1
        if (wasBackground && stopSent) {
            stopSent = false
            foregroundSubject.onNext(Unit)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        val becameBackground = --startedActivityCount == 0
        if (becameBackground && !stopSent) {
            stopSent = true
            backgroundSubject.onNext(Unit)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

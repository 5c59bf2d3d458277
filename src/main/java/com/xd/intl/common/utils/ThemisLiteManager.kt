/*
 * Holds a device identifier from ThemisLite in a BehaviorSubject so that later callers can wait
 * for it or read it. initialize must run first. Outside the CN region, or with the ignore key, it
 * ends the subject with an error. Otherwise it starts ThemisLite and pushes each tdid the callback
 * delivers. getTdid waits for the first value or the terminal error, bounded by the configured
 * timeout. getCurrentTdid reads the latest value without waiting.
 */
package com.xd.intl.common.utils

import com.taptap.sdk.themis.lite.ThemisLite
import com.taptap.sdk.themis.lite.ThemisLiteCallback
import com.xd.intl.common.base.XDGError
import io.reactivex.Single
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

object ThemisLiteManager {

    /**
     * A themisOAIDKey equal to this value turns tdid off.
     */
    const val IGNORE_KEY = "be_ignore"
    const val DEFAULT_TDID_KEY = "device_id4"
    const val DEFAULT_TIME_OUT = 5000L

    /**
     * Late subscribers get the latest tdid replayed. After onError, no value can follow.
     */
    private val _tdidSubject = BehaviorSubject.create<String>()

    fun initialize() {
        if (!XDConfigManager.getInstance().isRegionTypeCN) {
            XDLogger.i("ThemisLiteManager initialize: ThemisLite is disabled for non-CN regions")
            // Ending the subject with an error makes getTdid fail at once instead of waiting for
            // the timeout.
            _tdidSubject.onError(XDGError(60001, "ThemisLite is disabled for non-CN regions"))
            return
        }
        if (XDConfigManager.getInstance().themisOAIDKey == IGNORE_KEY) {
            _tdidSubject.onError(IllegalArgumentException("tdid is disabled by ignore key"))
            return
        }
        ThemisLite.InitThemis_v3(
                trackingClientId = XDConfigManager.getInstance().getXDClientId(),
                callBack = object : ThemisLiteCallback {
                    override fun tdidCallback(tdid: String?) {
                        if (EnvHelper.isLogDebuggable()) {
                            XDLogger.i("ThemisLiteManager tdidCallback: $tdid")
                        }
                        // Subjects reject null, so a null tdid is pushed as an empty string.
                        _tdidSubject.onNext(tdid ?: "")
                    }

                    override fun gidDataCallback(gidData: String?) {
                    }
                },
                oaidKey = XDConfigManager.getInstance().themisOAIDKey,
                timeout = XDConfigManager.getInstance().getThemisTimeout())
    }

    fun getTdid(): Single<String> {
        // If initialize never ran, this errors with a TimeoutException after the configured number
        // of milliseconds.
        return _tdidSubject.firstOrError()
                .timeout(XDConfigManager.getInstance().getThemisTimeout(), TimeUnit.MILLISECONDS)
    }

    fun getCurrentTdid(): String? {
        // Null before the first tdid arrives, and also after the subject has errored.
        return _tdidSubject.value
    }

}

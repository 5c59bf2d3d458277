package testsupport

import android.app.Activity
import android.os.Looper
import backend.BackendServer
import com.xd.intl.common.XDCommonCore
import com.xd.intl.common.utils.LocalCacheManager
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in for this test JVM (surefire forks one per test class). Api reads
 * "xd.sdk.baseUrl" once, so the server starts before the SDK's first request.
 */
object Backend {
    val server: BackendServer by lazy {
        BackendServer.start(0, BackendServer.DEFAULT_DATA_FILE).also {
            System.setProperty("xd.sdk.baseUrl", it.baseUrl())
        }
    }
}

/** Idles the main looper until [done] holds or [timeoutMs] passes; returns [done]'s last answer. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        if (System.currentTimeMillis() > deadline) return false
        Thread.sleep(10)
    }
}

/**
 * Inits the SDK from the XDConfig.json asset against the stand-in, as a player who already agreed
 * to the privacy terms; returns the init callback's (success, message).
 */
fun initSdk(activity: Activity): Pair<Boolean, String> {
    Backend.server
    LocalCacheManager.saveAgreementSigned()
    var result: Pair<Boolean, String>? = null
    XDCommonCore.instance.init(activity) { success, message -> result = success to message }
    idleUntil { result != null }
    return result ?: (false to "no callback")
}

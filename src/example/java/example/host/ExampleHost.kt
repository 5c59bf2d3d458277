package example.host

import android.app.AlertDialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs GameActivity under Robolectric and plays the player: it presses "agree" on the privacy
 * dialog, then idles the main looper until the SDK called back or the time is up. Not a test
 * (surefire never picks this name up) and it asserts nothing; ExampleMain runs it.
 */
@Suppress("DEPRECATION") // the SDK shows platform dialogs (android.app.DialogFragment)
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        var agreed = false
        while (activity.initResult == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val agreement = activity.fragmentManager.findFragmentByTag("XDAgreementDialog") as DialogFragment?
            val dialog = agreement?.dialog as AlertDialog?
            if (!agreed && dialog != null && dialog.isShowing) {
                println("[player] agreement dialog: \"${dialog.getButton(DialogInterface.BUTTON_POSITIVE).text}\" pressed")
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                agreed = true
            }
            Thread.sleep(20)
        }
        // Let the requests that follow the callback (config upload, IP area) finish.
        val settle = System.currentTimeMillis() + SETTLE_MS
        while (System.currentTimeMillis() < settle) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("[example] init result: ${activity.initResult ?: "no callback within ${TIMEOUT_MS / 1000} s"}")
    }

    private companion object {
        const val TIMEOUT_MS = 20_000L
        const val SETTLE_MS = 1_000L
    }
}

package com.xd.intl.common.widget

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.Window
import android.widget.ProgressBar
import android.widget.Toast
import com.xd.intl.common.utils.ActivityUtils

/**
 * The SDK's loading overlay and short messages. One overlay at a time: a new showLoading
 * replaces the old one. The overlay closes by itself after its duration, so a flow that never
 * calls dismiss cannot leave the game blocked. Callable from any thread.
 */
class TDSToastManager private constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private var loadingDialog: Dialog? = null
    private val timeoutDismiss = Runnable { dismissOnMain() }

    /**
     * durationMs of Integer.MAX_VALUE keeps the overlay until dismiss.
     */
    @JvmOverloads
    fun showLoading(activity: Activity?, durationMs: Int = DEFAULT_LOADING_DURATION_MS) {
        runOnMain {
            dismissOnMain()
            if (activity == null || ActivityUtils.isActivityNotAlive(activity)) return@runOnMain
            val dialog = Dialog(activity)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.setContentView(ProgressBar(activity))
            dialog.setCancelable(false)
            dialog.show()
            loadingDialog = dialog
            if (durationMs != Int.MAX_VALUE) {
                mainHandler.postDelayed(timeoutDismiss, durationMs.toLong())
            }
        }
    }

    fun dismiss() {
        runOnMain { dismissOnMain() }
    }

    fun showShortMessage(activity: Activity, msg: String) {
        runOnMain {
            if (ActivityUtils.isActivityAlive(activity)) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun dismissOnMain() {
        mainHandler.removeCallbacks(timeoutDismiss)
        val dialog = loadingDialog ?: return
        loadingDialog = null
        // The activity may be gone already; its window went with it.
        runCatching { if (dialog.isShowing) dialog.dismiss() }
    }

    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    companion object {
        private const val DEFAULT_LOADING_DURATION_MS = 15_000

        private val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { TDSToastManager() }

        @JvmStatic
        fun instance(): TDSToastManager = singleton
    }
}

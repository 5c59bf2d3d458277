/*
 * Shows a short toast, posting it to the main-thread handler when called off the main thread,
 * since a Toast needs a looper.
 */
package com.xd.intl.common.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object ToastUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Callable from any thread; a null context uses the application's.
     */
    @JvmStatic
    fun showShort(context: Context?, msg: String) {
        // The application context keeps a pending post from holding an Activity.
        val ctx = context?.applicationContext ?: LifeUtil.getApp()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        } else {
            mainHandler.post { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
        }
    }
}

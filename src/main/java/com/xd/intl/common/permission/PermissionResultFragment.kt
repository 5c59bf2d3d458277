/*
 * A headless fragment requests runtime permissions, passes the result to a stored callback and
 * then removes itself. Callers add the fragment and call requestPermission, and the callback runs
 * once when the matching request code comes back.
 */
package com.xd.intl.common.permission

import android.app.Fragment
import android.os.Build
import android.os.Bundle

internal class PermissionResultFragment : Fragment() {

    companion object {
        const val TAG = "com.xd.sdk.PermissionResultFragment"
        private const val PERMISSION_REQUEST_CODE = 100
    }

    private var callback: ((array: Array<String>, result: IntArray) -> Unit)? =
        null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is retained so that the pending callback survives configuration changes
        // while the system permission dialog is showing.
        retainInstance = true
    }

    fun requestPermission(
        permissions: Array<String>,
        callback: ((array: Array<String>, result: IntArray) -> Unit)? = null
    ) {
        this.callback = callback
        requestPermissions(permissions, PERMISSION_REQUEST_CODE)
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (PERMISSION_REQUEST_CODE == requestCode) {
            callback?.invoke(permissions as Array<String>, grantResults)
            // Cleared so the lambda runs at most once and is not held after the fragment is
            // removed.
            callback = null
            fragmentManager?.beginTransaction()?.run {
                remove(this@PermissionResultFragment)
                // commitNowAllowingStateLoss needs API 24, so older releases fall back to an
                // asynchronous commit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    commitNowAllowingStateLoss()
                } else {
                    commitAllowingStateLoss()
                }
            }
        }
    }
}

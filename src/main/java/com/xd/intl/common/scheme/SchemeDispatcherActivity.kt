/*
 * A short-lived activity takes a scheme URI from an intent, passes it to SchemeDispatcher, logs
 * the result and finishes at once with no transition animation. It handles both the launching
 * intent and later intents delivered to an existing instance.
 */
package com.xd.intl.common.scheme

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.xd.intl.common.utils.XDLogger

/**
 * SchemeDispatcher 的入口 Activity
 *
 * 接收外部触发的 scheme，并交给 SchemeDispatcher 处理
 *
 * 配置方式：
 * 在 AndroidManifest.xml 中注册此 Activity，并设置 intent-filter
 */
class SchemeDispatcherActivity : Activity() {

    companion object {
        private const val TAG = "SchemeDispatcherActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest URI for any later reader.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        val uri = intent?.data
        if (uri == null) {
            XDLogger.w("$TAG handleIntent: uri is null, finishing activity")
            finish()
            return
        }

        XDLogger.i("$TAG handleIntent uri: $uri")

        val result = SchemeDispatcher.dispatch(this, uri)

        when (result) {
            is SchemeResult.Success -> {
                XDLogger.i("$TAG scheme handled successfully")
            }
            is SchemeResult.Error -> {
                XDLogger.w("$TAG scheme handle error: code=${result.code}, message=${result.message}")
            }
        }

        // The activity finishes whatever the result, so it does not stay on screen.
        finish()
    }

    override fun finish() {
        // On API 34 and later overrideActivityTransition replaces overridePendingTransition, and
        // the zero animation values remove the close animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                0,
                0
            )
        } else {
            overridePendingTransition(0, 0)
        }
        super.finish()
    }
}

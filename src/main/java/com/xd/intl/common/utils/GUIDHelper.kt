package com.xd.intl.common.utils

import android.content.Context
import java.util.UUID

/**
 * A random id for this installation and game, made once and kept in SharedPreferences. It
 * identifies the device without any hardware id.
 */
object GUIDHelper {

    private const val PREFS_NAME = "xd_sdk_guid"

    @Volatile
    private var guid: String? = null

    /**
     * Keyed by client id, so two games in one app (or a changed client id) get separate ids.
     */
    @JvmStatic
    fun init(context: Context, clientId: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        guid = prefs.getString(clientId, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(clientId, it).apply()
        }
    }

    /**
     * Null before init.
     */
    @JvmStatic
    fun getGUID(): String? = guid
}

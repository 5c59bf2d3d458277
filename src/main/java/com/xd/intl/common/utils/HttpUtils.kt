package com.xd.intl.common.utils

import android.net.Uri

object HttpUtils {

    /**
     * Appends each query to base, encoded; a null value is left out rather than sent as "null".
     */
    @JvmStatic
    fun buildUri(base: Uri, queries: Map<String, String?>): Uri {
        val builder = base.buildUpon()
        queries.forEach { (key, value) ->
            if (value != null) {
                builder.appendQueryParameter(key, value)
            }
        }
        return builder.build()
    }
}

package com.xd.intl.common.utils

import android.content.Context

object FileUtils {

    /**
     * A missing or unreadable asset gives null (logged), which GsonUtils.json2Obj turns into a
     * null config.
     */
    @JvmStatic
    fun getJsonFromAssetsFile(context: Context, fileName: String): String? {
        return try {
            context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            XDLogger.e("read assets file $fileName error: ${e.message}")
            null
        }
    }
}

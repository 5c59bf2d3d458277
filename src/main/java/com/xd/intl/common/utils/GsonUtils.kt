package com.xd.intl.common.utils

import com.google.gson.Gson

/**
 * One Gson for the SDK, shared with Retrofit's converter.
 */
object GsonUtils {

    private val gson = Gson()

    @JvmStatic
    fun getGson(): Gson = gson

    /**
     * Null or unparsable JSON gives null instead of throwing.
     */
    @JvmStatic
    fun <T> json2Obj(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            XDLogger.w("json2Obj error: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun obj2Json(obj: Any?): String = gson.toJson(obj)
}

/*
 * Turns failed Retrofit responses and throwables into XDGError or NetworkError values, and holds a
 * continuation behind a tips dialog when an error carries the blocked code. There are two paths.
 * parseResponseErrorBody builds an XDGError with convertErrorBody2XDGError and checks it for the
 * blocked code itself. throwableMap2NetworkError builds a NetworkError, and callers pass it to
 * checkNetworkBlock separately. Both converters start from code 1028 and a localized retry
 * message, and overwrite a field only when the JSON error body supplies it. The body's "data"
 * object becomes plain maps through the recursive parseErrorData and parseJsonPrimitive.
 */
package com.xd.intl.common.utils

import android.content.Context
import android.net.ConnectivityManager
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.entities.NetBlockTips
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.widget.XDCommonDialog
import java.io.IOException
import retrofit2.HttpException
import retrofit2.Response

object NetworkUtils {

    /**
     * 检测主机网络是否连接
     */
    @JvmStatic
    fun isNetworkAvailable(context: Context?): Boolean {
        // A null context counts as connected. A missing or non-ConnectivityManager service, or a
        // null activeNetworkInfo, falls through to false.
        return if (null == context) true
        else (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let {
            it.activeNetworkInfo?.isAvailable
        } ?: false
    }

    fun parseResponseErrorBody(response: Response<*>?, continueFunc: (XDGError) -> Unit) {
        val error = convertErrorBody2XDGError(response)
        // 40040: request blocked, show the tips dialog before continuing
        if (error.code == 40040) {
            error.errorDataMap?.let {
                // The error map is converted back to JSON and read as NetBlockTips. If that yields
                // null, the code skips the dialog and calls continueFunc directly below.
                val netBlockTips = GsonUtils.json2Obj(GsonUtils.obj2Json(it), NetBlockTips::class.java)
                if (null != netBlockTips) {
                    showCommonBlockTipsDialog(netBlockTips) { continueFunc(error) }
                    // Returning here keeps the direct call below from running in addition to the
                    // dialog callbacks.
                    return
                }
            }
        }
        continueFunc(error)
    }

    fun throwableMap2NetworkError(throwable: Throwable): NetworkError {
        return if (throwable is HttpException) {
            // Only HTTP errors have a body to parse. Other throwables keep only their message.
            convertErrorBody2NetworkError(throwable.response())
        } else if (throwable is IOException) {
            //无网
            NetworkError(1029, 1029, throwable.message)
        } else {
            // Any throwable that is neither an HTTP nor an IO error falls back to 1028.
            NetworkError(1028, 1028, throwable.message)
        }
    }

    fun convertErrorBody2NetworkError(response: Response<*>?): NetworkError {
        // code is the HTTP status, or 1028 when there is no response, while bizCode comes only
        // from the body.
        val code = response?.code() ?: 1028
        var bizCode = 1028
        var bizDesc = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
        // The detail starts as the localized default, not the server "msg". A body with "msg" but
        // no "detail" still returns the default detail.
        var bizDetail = bizDesc
        var errorDataMap: Map<String, Any?>? = null

        // A null error body leaves bizJsonData null, so the defaults above are returned unchanged.
        val bizJsonData = response?.errorBody()?.let {
            val reader = GsonUtils.getGson().newJsonReader(it.charStream())
            try {
                GsonUtils.getGson().fromJson<JsonObject>(reader, JsonObject::class.java)?.also {
                    // Each field is assigned before the next is read. If "code" parses but "msg"
                    // is not a string, bizCode keeps the server value, the catch returns null, and
                    // "detail" and "data" are skipped.
                    bizCode = it["code"]?.asInt ?: bizCode
                    bizDesc = it["msg"]?.asString ?: bizDesc
                }
            } catch (e: Exception) {
                XDLogger.w("parseResponseBody error: $e")
                null
            }
        }

        bizJsonData?.let {
            try {
                it["detail"]?.asString?.also { bizDetail = it }
                //解析错误数据
                it["data"]?.takeIf { it.isJsonObject }?.also {
                    errorDataMap = parseErrorData(it.asJsonObject)
                }
            } catch (e: Exception) {
                XDLogger.w("parseResponseBody error: $e")
            }
        }
        return NetworkError(code, bizCode, bizDesc, bizDetail, errorDataMap)
    }

    /**
     * This is the same gate as in parseResponseErrorBody, but keyed on bizCode of an already
     * converted NetworkError.
     */
    fun checkNetworkBlock(networkError: NetworkError, continueFunc: () -> Unit) {
        // 40040: request blocked, show the tips dialog before continuing
        if (networkError.bizCode == 40040) {
            networkError.errorDataMap?.let {
                val netBlockTips = GsonUtils.json2Obj(GsonUtils.obj2Json(it), NetBlockTips::class.java)
                if (null != netBlockTips) {
                    showCommonBlockTipsDialog(netBlockTips) { continueFunc() }
                    return
                }
            }
        }
        continueFunc()
    }

    private fun showCommonBlockTipsDialog(netBlockTips: NetBlockTips, continueFunc: () -> Unit) {
        // With no top activity, the continuation runs at once without a dialog.
        LifeUtil.getTopActivity()?.also {
            // Null texts become empty strings. The same continuation is given to two of the
            // dialog's callback slots.
            XDCommonDialog.newInstance(netBlockTips.title ?: "",
                    netBlockTips.content ?: "",
                    true,
                    "",
                    netBlockTips.positiveButton ?: "",
                    { continueFunc() },
                    null,
                    { continueFunc() }).show(it.fragmentManager, "XDCommonDialog")
        } ?: continueFunc()
    }

    private fun convertErrorBody2XDGError(response: Response<*>?): XDGError {
        // Unlike the NetworkError path, the HTTP status is not used, so code is 1028 unless the
        // body supplies one.
        var code = 1028
        var desc = Res.getStringValue(LifeUtil.getApp(), "tds_network_error_safe_retry")
        var detail = desc
        var errorDataMap: Map<String, Any?>? = null
        val bizJsonData = response?.errorBody()?.let {
            val reader = GsonUtils.getGson().newJsonReader(it.charStream())
            try {
                GsonUtils.getGson().fromJson<JsonObject>(reader, JsonObject::class.java)?.also {
                    code = it["code"]?.asInt ?: code
                    desc = it["msg"]?.asString ?: desc
                }
            } catch (e: Exception) {
                XDLogger.w("parseResponseBody error: $e")
                null
            }
        }

        bizJsonData?.let {
            try {
                it["detail"]?.asString?.also { detail = it }
                //解析错误数据
                it["data"]?.takeIf { it.isJsonObject }?.also {
                    errorDataMap = parseErrorData(it.asJsonObject)
                }
            } catch (e: Exception) {
                XDLogger.w("parseResponseBody error: $e")
            }
        }

        return XDGError(code, desc, detail).also { it.errorDataMap = errorDataMap }
    }

    /**
     * Returns null for an empty object and for any exception. One bad nested entry therefore
     * discards the whole map.
     */
    private fun parseErrorData(jsonObject: JsonObject): Map<String, Any?>? {
        return try {
            val entries = jsonObject.entrySet()
            if (!entries.isEmpty()) {
                val resultMap = HashMap<String, Any?>(entries.size)
                entries.forEach {
                    val key = it.key
                    it.value.also {
                        if (it.isJsonObject) {
                            // Nested objects recurse, and an empty nested object is stored as a
                            // null value.
                            resultMap[key] = parseErrorData(it.asJsonObject)
                        } else if (it.isJsonArray) {
                            // Empty arrays are skipped, so their key is absent from the result.
                            it.asJsonArray.takeIf { it.size() > 0 }?.also { jsonArray ->
                                val array = arrayOfNulls<Any>(jsonArray.size())
                                array.indices.forEach { index ->
                                    array[index] = parseErrorData(jsonArray[index].asJsonObject)
                                }
                                resultMap[key] = array
                            }
                        } else if (it.isJsonPrimitive) {
                            resultMap[key] = parseJsonPrimitive(it.asJsonPrimitive)
                        } else {
                            // A JSON null is stored as Gson's JsonNull instance, not as a Kotlin
                            // null.
                            resultMap[key] = it.asJsonNull
                        }
                    }
                }
                resultMap
            } else {
                null
            }
        } catch (e: Exception) {
            XDLogger.w("parse error data failed: $e")
            null
        }
    }

    private fun parseJsonPrimitive(jsonPrimitive: JsonPrimitive): Any? {
        return if (jsonPrimitive.isString) {
            jsonPrimitive.asString
        } else if (jsonPrimitive.isNumber) {
            // Numbers stay as Gson's Number, with no choice between Int and Double.
            jsonPrimitive.asNumber
        } else if (jsonPrimitive.isBoolean) {
            jsonPrimitive.asBoolean
        } else {
            null
        }
    }

}

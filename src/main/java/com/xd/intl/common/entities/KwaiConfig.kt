/*
 * Holds an app id that Gson reads from the app_id key.
 */
package com.xd.intl.common.entities

import com.google.gson.annotations.SerializedName

data class KwaiConfig(
    @SerializedName("app_id")
    val appId: String?
)

package com.xd.intl.web.bean

import android.app.Activity

/**
 * What WebRequest needs to open a page: the activity that hosts the web container and the page URL.
 */
class WebParams private constructor(val activity: Activity, val url: String) {

    class Builder {
        private var activity: Activity? = null
        private var url: String? = null

        fun activity(activity: Activity): Builder = apply { this.activity = activity }

        fun url(url: String): Builder = apply { this.url = url }

        fun build(): WebParams =
            WebParams(checkNotNull(activity) { "activity is not set" }, checkNotNull(url) { "url is not set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

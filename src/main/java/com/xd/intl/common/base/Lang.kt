package com.xd.intl.common.base

import java.util.Locale

object Lang {

    /**
     * Turns a Res language tag ("zh_TW", "en_US", "ja") into the short form web pages take:
     * Chinese keeps its script as zh_CN or zh_TW, any other language is its bare code.
     * An empty tag gives "en".
     */
    @JvmStatic
    fun langToSimpleLocal(lang: String?): String {
        val parts = lang.orEmpty().split('_').filter { it.isNotEmpty() }
        val language = parts.firstOrNull()?.lowercase(Locale.ROOT) ?: return "en"
        if (language != "zh") {
            return language
        }
        val traditional = parts.drop(1).any {
            it.equals("TW", true) || it.equals("HK", true) || it.equals("MO", true)
        }
        return if (traditional) "zh_TW" else "zh_CN"
    }
}

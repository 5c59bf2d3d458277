package com.xd.intl.common.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The SDK's own strings in the language the game chose with setLanguage. Strings are Android
 * string resources looked up by name; the chosen language picks the locale they are read in.
 */
public class Res {

    public static final Res INSTANCE = new Res();

    /**
     * The SDK's language codes, by index: the one mapping from the int the game passes to a
     * locale tag (language_COUNTRY). Lang.langToSimpleLocal shortens these tags for web pages.
     */
    private static final String[] LANGUAGE_TAGS = {
            "zh_CN", // 0 Simplified Chinese
            "zh_TW", // 1 Traditional Chinese
            "en_US", // 2 English
            "th_TH", // 3 Thai
            "id_ID", // 4 Indonesian
            "ko_KR", // 5 Korean
            "ja_JP", // 6 Japanese
            "de_DE", // 7 German
            "fr_FR", // 8 French
            "pt_BR", // 9 Portuguese
            "es_ES", // 10 Spanish
            "tr_TR", // 11 Turkish
            "ru_RU", // 12 Russian
            "vi_VN", // 13 Vietnamese
    };

    private static final String FALLBACK_TAG = "en_US";

    /**
     * Null until the game sets a language; the device locale applies meanwhile.
     */
    private volatile String lang;

    private Res() {
    }

    /**
     * A code outside the table falls back to English.
     */
    public void init(int lang) {
        if (lang >= 0 && lang < LANGUAGE_TAGS.length) {
            this.lang = LANGUAGE_TAGS[lang];
        } else {
            XDLogger.w("unknown language code " + lang + ", using " + FALLBACK_TAG);
            this.lang = FALLBACK_TAG;
        }
    }

    /**
     * The current language as a locale tag such as "zh_CN"; the device locale's before init.
     */
    public String getLang() {
        String current = lang;
        if (current != null) {
            return current;
        }
        Locale locale = Locale.getDefault();
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /**
     * The string resource with this name, in the current language. A null context means the
     * application's; an unknown name gives the name itself, so a missing string shows rather
     * than crashing.
     */
    public static String getStringValue(Context context, String name) {
        Context ctx = context != null ? context : LifeUtil.getApp();
        Resources resources = ctx.getResources();
        int id = resources.getIdentifier(name, "string", ctx.getPackageName());
        if (id == 0) {
            XDLogger.w("string resource not found: " + name);
            return name;
        }
        String current = INSTANCE.lang;
        if (current != null) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(Locale.forLanguageTag(current.replace('_', '-')));
            resources = ctx.createConfigurationContext(config).getResources();
        }
        return resources.getString(id);
    }
}

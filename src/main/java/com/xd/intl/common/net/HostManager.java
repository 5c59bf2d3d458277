package com.xd.intl.common.net;

import okhttp3.HttpUrl;

public class HostManager {

    /**
     * No per-environment host table ships with this build, so a valid URL comes back unchanged.
     * A URL that is not http(s) with a host throws IllegalArgumentException.
     */
    public static String getReplacedHost(String url) {
        if (HttpUrl.parse(url) == null) {
            throw new IllegalArgumentException("invalid url: " + url);
        }
        return url;
    }
}

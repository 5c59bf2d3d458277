package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

/**
 * The token is empty whenever error is set.
 */
public interface XDGCaptchaResultCallback {
    void onResult(String token, XDGError error);
}

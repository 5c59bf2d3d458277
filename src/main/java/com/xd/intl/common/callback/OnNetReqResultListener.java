package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

/**
 * Network result as NetRespObserver delivers it. httpErrCode is the HTTP status, or the error
 * code itself when the failure did not come from an HTTP response.
 */
public interface OnNetReqResultListener<T> {
    void onSuccess(T t);

    void onFailure(int httpErrCode, XDGError error);
}

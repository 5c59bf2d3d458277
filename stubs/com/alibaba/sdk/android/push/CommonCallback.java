// Stand-in for the Aliyun EMAS push SDK's result callback (com.alibaba.sdk.android.push.CommonCallback),
// outside code not served by any registry.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}

// Stand-in for the Aliyun EMAS push SDK's init settings
// (com.alibaba.sdk.android.push.noonesdk.PushInitConfig and its Builder), outside code not served
// by any registry. The stand-in push service only needs the app key.
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

public final class PushInitConfig {
    final String appKey;

    private PushInitConfig(String appKey) {
        this.appKey = appKey;
    }

    public static final class Builder {
        private String appKey;

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            return this;
        }

        public Builder application(Application application) {
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig(appKey);
        }
    }
}

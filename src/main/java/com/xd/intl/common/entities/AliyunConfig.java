package com.xd.intl.common.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Aliyun push credentials inside XDConfig; push is set up only when both are non-empty.
 */
public class AliyunConfig {
    @SerializedName("push_key_android")
    public String pushKeyAndroid;
    @SerializedName("push_secret_android")
    public String pushSecretAndroid;
}

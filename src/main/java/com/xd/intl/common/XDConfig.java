package com.xd.intl.common;

import com.google.gson.annotations.SerializedName;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.entities.AliyunConfig;

import java.util.List;

/**
 * Per-game config read from the assets file (XDConfig.json) by Gson. XDConfigManager overlays the
 * server config on the public fields, which is why they stay mutable.
 */
public class XDConfig {
    @SerializedName("client_id")
    public String clientId;
    @SerializedName("app_id")
    public String appId;
    /**
     * "CN" for the China build, anything else (e.g. "GLOBAL") for the global one.
     */
    @SerializedName("region")
    public String region;
    /**
     * The server's region code, set from the server config.
     */
    @SerializedName("server_region")
    public String serverRegion;
    @SerializedName("game_name")
    public String gameName;
    @SerializedName("report_url")
    public String reportUrl;
    @SerializedName("logout_url")
    public String logoutUrl;
    @SerializedName("web_pay_url")
    public String webPayUrl;
    @SerializedName("enable_tap_post_auth")
    public boolean enableTapPostAuth;
    @SerializedName("enable_douyin_cps")
    public boolean enableDouYinCPS;
    @SerializedName("enable_douyin_cps_report")
    public boolean enableDouYinCPSReport;
    @SerializedName("web_white_list")
    public List<String> webWhiteList;
    @SerializedName("tapsdk_config")
    public TapSdkConfig tapSdkConfig;
    @SerializedName("wechat_config")
    public WeChatConfig weChatConfig;
    @SerializedName("aliyun_config")
    public AliyunConfig aliyunConfig;
    @SerializedName("push_config")
    public PushConfig pushConfig;

    public RegionType getRegionType() {
        return "CN".equalsIgnoreCase(region) ? RegionType.CN : RegionType.GLOBAL;
    }

    public static class TapSdkConfig {
        @SerializedName("client_id")
        public String clientId;
        @SerializedName("tapdb_config")
        public TapDBConfig tapDBConfig;
    }

    public static class TapDBConfig {
        @SerializedName("channel")
        public String channel;
        @SerializedName("enable")
        public boolean enable;
    }

    public static class WeChatConfig {
        @SerializedName("app_id")
        public String appId;
    }

    public static class PushConfig {
        /**
         * Name of the Android notification channel; empty means the SDK's default name.
         */
        @SerializedName("channel_name")
        private String channelName;

        public String getChannelName() {
            return channelName;
        }
    }
}

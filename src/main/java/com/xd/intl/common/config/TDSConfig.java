package com.xd.intl.common.config;

import com.xd.intl.common.entities.PaymentMethodConfig;

import java.util.List;

/**
 * The server-side ("TDS core") config. XDConfigManager copies it over the local XDConfig and
 * keeps the rest (payment methods, bind entries, Themis and OAID settings) itself.
 */
public class TDSConfig {
    public String appId;
    /**
     * The server's region code, used by XDConfigManager.getCountryOrRegion.
     */
    public String region;
    public String reportUrl;
    public String logoutUrl;
    public String webPayUrl;
    public boolean enableTapPostAuth;
    public boolean enableDouYinCPS;
    public boolean enableDouYinCPSReport;
    public List<String> webWhiteList;
    public List<PaymentMethodConfig> paymentMethodConfigs;
    public List<BindEntriesConfig> bindEntriesConfig;
    public String themisOAIDKey;
    /**
     * Milliseconds; zero or less keeps the SDK default.
     */
    public long themisTimeOut;
    public String oAIDCert;
    public boolean isOfferPersonalized;

    /**
     * An account-binding entry; only the account module (not in this tree) reads its contents.
     */
    public static class BindEntriesConfig {
    }
}

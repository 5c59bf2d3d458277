/*
 * Keeps one process-wide configuration: a local config, either passed to init or parsed from a
 * JSON asset file, with server-fetched settings laid over it. init stores the local config and
 * then fetches the server config on an IO thread, with the result handled on the main thread. A
 * successful fetch is applied and cached; a failed one applies the last cached copy instead; the
 * listener is notified either way. If init has not run, getXdConfig builds the same state lazily
 * from the asset file and the cache. Sorted payment methods, bind entries and the OAID settings
 * live in the manager's own fields, not in the config object.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.xd.intl.common.XDConfig;
import com.xd.intl.common.base.NetRespObserver;
import com.xd.intl.common.base.RegionType;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.callback.OnNetReqResultListener;
import com.xd.intl.common.config.TDSConfig;
import com.xd.intl.common.config.XDGServerConfig;
import com.xd.intl.common.entities.PaymentMethodConfig;
import com.xd.intl.common.net.Api;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * XD 配置管理器
 */
public class XDConfigManager {
    /**
     * volatile is required by the double-checked locking in getInstance, so other threads never
     * see a partly constructed manager.
     */
    private static volatile XDConfigManager instance;
    private XDConfig xdConfig;
    /**
     * Stays false until a server config is applied; each applied config then overwrites it,
     * whatever its value.
     */
    private boolean isOfferPersonalized = false;//广告追踪
    /**
     * Final and handed out directly by the getter, so callers hold a live view; updates replace
     * the contents in place rather than the list.
     */
    private final List<PaymentMethodConfig> paymentMethodConfigs = new ArrayList<>();
    private final List<TDSConfig.BindEntriesConfig> bindEntriesConfig = new ArrayList<>();
    /**
     * These three keep their defaults unless a server config supplies a non-empty key, a positive
     * timeout or a non-empty certificate.
     */
    private String themisOAIDKey = ThemisLiteManager.DEFAULT_TDID_KEY;//OAID 的key值
    private long themisTimeout = ThemisLiteManager.DEFAULT_TIME_OUT; //超时设置
    private String oAIDCert = null; //证书

    private XDConfigManager() {
    }

    public static XDConfigManager getInstance() {
        if (instance == null) {
            synchronized (XDConfigManager.class) {
                if (instance == null) {
                    instance = new XDConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化加载配置
     */
    public void init(Context context, XDConfig xdConfig, IConfigLoadedListener listener) {
        if (xdConfig != null) {
            this.xdConfig = xdConfig;
        }else {
            xdConfig = GsonUtils.json2Obj(FileUtils.getJsonFromAssetsFile(context, EnvHelper.getConfigFileName()), XDConfig.class);
            this.xdConfig = xdConfig;
        }
        fetchServerConfig(listener);
    }

    public XDConfig getXdConfig() {
        // Lazy path for when init has not stored a config: parse the asset, then apply the cached
        // server config so the fields match what a successful fetch would have set.
        if (xdConfig == null) {
            xdConfig = GsonUtils.json2Obj(FileUtils.getJsonFromAssetsFile(LifeUtil.getApp(), EnvHelper.getConfigFileName()), XDConfig.class);
            updateXDConfigByServerConfig(LocalCacheManager.getServerConfigCache());
            return xdConfig;
        }
        return xdConfig;
    }

    public String getXDClientId() {
        return getXdConfig().clientId;
    }

    public RegionType getRegionType() {
        return getXdConfig().getRegionType();
    }

    public boolean isRegionTypeCN() {
        XDConfig xdConfig = getXdConfig();
        // A missing config counts as CN.
        return xdConfig == null || xdConfig.getRegionType() == RegionType.CN;
    }

    //是否展示个性化广告
    public boolean isOfferPersonalized() {
        return isOfferPersonalized;
    }

    public List<PaymentMethodConfig> getPaymentMethodConfigs() {
        return paymentMethodConfigs;
    }

    public List<TDSConfig.BindEntriesConfig> getBindEntriesConfig() {
        return bindEntriesConfig;
    }

    /**
     * 根据服务端配置更新本地配置
     */
    private void updateXDConfigByServerConfig(XDGServerConfig serverConfig) {
        // With no server config, the only change is the default web whitelist, and only if the
        // local config has none.
        if (serverConfig == null) {
            if (xdConfig != null && xdConfig.webWhiteList == null) {
                List<String> baseDomains = new ArrayList<>(2);
                baseDomains.add("xd.cn");
                baseDomains.add("xd.com");
                xdConfig.webWhiteList = baseDomains;
            }
            return;
        }
        TDSConfig tdsCfg = serverConfig.getConfigs();
        if (tdsCfg == null) {
            if (xdConfig != null && xdConfig.webWhiteList == null) {
                List<String> baseDomains = new ArrayList<>(2);
                baseDomains.add("xd.cn");
                baseDomains.add("xd.com");
                xdConfig.webWhiteList = baseDomains;
            }
            return;
        }
        // appId, serverRegion and the three flags are overwritten even when the server sends null
        // or false; the URLs and the whitelist change only when the server value is non-empty.
        if (xdConfig != null) {
            xdConfig.appId = tdsCfg.appId;
            xdConfig.serverRegion = tdsCfg.region; //供 getCountryOrRegion 使用
            if (!TextUtils.isEmpty(tdsCfg.reportUrl)) {
                xdConfig.reportUrl = tdsCfg.reportUrl;
            }
            if (!TextUtils.isEmpty(tdsCfg.logoutUrl)) {
                xdConfig.logoutUrl = tdsCfg.logoutUrl;
            }
            if (!TextUtils.isEmpty(tdsCfg.webPayUrl)) {
                xdConfig.webPayUrl = tdsCfg.webPayUrl;
            }

            xdConfig.enableTapPostAuth = tdsCfg.enableTapPostAuth;
            xdConfig.enableDouYinCPS = tdsCfg.enableDouYinCPS;
            xdConfig.enableDouYinCPSReport = tdsCfg.enableDouYinCPSReport;

            if (tdsCfg.webWhiteList != null && !tdsCfg.webWhiteList.isEmpty()) {
                xdConfig.webWhiteList = tdsCfg.webWhiteList;
            }
        }

        List<PaymentMethodConfig> paymentMethodConfigs = tdsCfg.paymentMethodConfigs;
        if (paymentMethodConfigs != null) {
            // Sorts the server's own list in place by descending weight, e.g. weights 1, 5, 3
            // become 5, 3, 1; Integer.compare avoids the overflow that subtracting weights could
            // cause.
            if (paymentMethodConfigs.size() > 1) {
                Collections.sort(paymentMethodConfigs, new Comparator<PaymentMethodConfig>() {
                    @Override
                    public int compare(PaymentMethodConfig o1, PaymentMethodConfig o2) {
                        return Integer.compare(o2.getWeight(), o1.getWeight());
                    }
                });
            }
            // A null server list leaves the previous entries untouched; a non-null list, even an
            // empty one, replaces them.
            this.paymentMethodConfigs.clear();
            this.paymentMethodConfigs.addAll(paymentMethodConfigs);
        }

        if (tdsCfg.bindEntriesConfig != null) {
            bindEntriesConfig.clear();
            bindEntriesConfig.addAll(tdsCfg.bindEntriesConfig);
        }

        if (!TextUtils.isEmpty(tdsCfg.themisOAIDKey)) {
            this.themisOAIDKey = tdsCfg.themisOAIDKey;
        }

        // Zero or a negative timeout keeps the current value.
        if (tdsCfg.themisTimeOut > 0) {
            this.themisTimeout = tdsCfg.themisTimeOut;
        }

        if (!TextUtils.isEmpty(tdsCfg.oAIDCert)) {
            this.oAIDCert = tdsCfg.oAIDCert;
        }

        this.isOfferPersonalized = tdsCfg.isOfferPersonalized;

        // Last fallback: the default domain list is used when neither the server nor the local
        // file gave a whitelist.
        if (xdConfig != null && xdConfig.webWhiteList == null) {
            List<String> baseDomains = new ArrayList<>(2);
            baseDomains.add("xd.cn");
            baseDomains.add("xd.com");
            xdConfig.webWhiteList = baseDomains;
        }
    }

    /**
     * Resolution order: the environment's target, then the server region, then a fixed code chosen
     * by region type. For example, an empty target, a null serverRegion and a non-CN region give
     * "DF".
     */
    public String getCountryOrRegion() {
        String country = EnvHelper.getTargetCountryOrRegion();
        if (TextUtils.isEmpty(country)) {
            country = getXdConfig() != null ? getXdConfig().serverRegion : null;
        }
        //CN不需要判断区服,默认 CN。否则返回默认 DF
        if (TextUtils.isEmpty(country)) {
            if (isRegionTypeCN()) {
                country = "CN";
            } else {
                country = "DF";
            }
        }
        return country;
    }


    public String getThemisOAIDKey() {
        return themisOAIDKey;
    }

    public long getThemisTimeout() {
        return themisTimeout;
    }

    public String getOAIDCert() {
        return oAIDCert;
    }

    /**
     * The listener is called without a null check on both paths, so it must not be null; it runs
     * on the main thread once per fetch.
     */
    private void fetchServerConfig(IConfigLoadedListener listener) {
        Api.getInstance().getCommonApiService().fetchTDSCoreConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetRespObserver(new OnNetReqResultListener<XDGServerConfig>() {
                    @Override
                    public void onSuccess(XDGServerConfig serverConfig) {
                        // A successful but null body changes nothing and does not fall back to the
                        // cache.
                        if (serverConfig != null) {
                            updateXDConfigByServerConfig(serverConfig);
                            // The config is applied before it is saved, so the cached copy already
                            // holds the payment methods in sorted order.
                            LocalCacheManager.saveServerConfig(serverConfig); //保存到本地缓存，以便下次拿来使用
                        }
                        listener.onConfigLoaded();
                    }

                    @Override
                    public void onFailure(int code, XDGError error) {
                        // With no cached copy, this takes the null branch and only sets the
                        // default whitelist.
                        updateXDConfigByServerConfig(LocalCacheManager.getServerConfigCache());
                        listener.onConfigLoaded();
                    }
                }));
    }

    public interface IConfigLoadedListener {
        void onConfigLoaded();
    }

}

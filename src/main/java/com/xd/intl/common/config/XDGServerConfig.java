package com.xd.intl.common.config;

/**
 * Response of CommonApiService.fetchTDSCoreConfig, also cached as it is by LocalCacheManager.
 */
public class XDGServerConfig {
    private TDSConfig configs;

    public TDSConfig getConfigs() {
        return configs;
    }
}

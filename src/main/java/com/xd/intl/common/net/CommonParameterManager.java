/*
 * Builds the query parameters that Api's interceptor appends to every request: client_id from the
 * current XDConfig, then lang and platform, then the OS release and model once the agreement is
 * accepted. The map is rebuilt on each call, so a config loaded or a language changed later shows
 * up on the next request.
 */
package com.xd.intl.common.net;

import android.os.Build;
import android.text.TextUtils;

import com.xd.intl.common.XDConfig;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.XDConfigManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters Api adds to every request. Device facts join them only once the user has
 * accepted the agreement.
 */
public class CommonParameterManager {
    private static volatile CommonParameterManager instance;

    /**
     * Only ever flips from false to true; volatile so a request built on another thread sees it.
     */
    private volatile boolean agreementAgreed = false;

    private CommonParameterManager() {
    }

    public static CommonParameterManager getInstance() {
        if (instance == null) {
            synchronized (CommonParameterManager.class) {
                if (instance == null) {
                    instance = new CommonParameterManager();
                }
            }
        }
        return instance;
    }

    public void initAfterAgreementAgreed() {
        agreementAgreed = true;
    }

    public Map<String, String> getCommonParameters() {
        Map<String, String> params = new HashMap<>();
        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        // Before the config loads, or with an empty client id, the parameter is left out rather
        // than sent blank.
        if (xdConfig != null && !TextUtils.isEmpty(xdConfig.clientId)) {
            params.put("client_id", xdConfig.clientId);
        }
        params.put("lang", Res.INSTANCE.getLang());
        params.put("platform", "Android");
        if (agreementAgreed) {
            params.put("os", Build.VERSION.RELEASE);
            params.put("model", Build.MODEL);
        }
        return params;
    }
}

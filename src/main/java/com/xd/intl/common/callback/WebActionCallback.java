package com.xd.intl.common.callback;

import java.util.Map;

/**
 * Result of a web page opened by the SDK: an action code plus the page's key/value payload.
 */
public interface WebActionCallback {
    void onAction(int action, Map<String, Object> params);
}

/*
 * Reports SDK init; the host starts payment only on success.
 */
package com.xd.intl.common.callback;

public interface XDGInitCallback {
    void initCallback(boolean success, String message);
}

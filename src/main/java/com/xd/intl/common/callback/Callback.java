package com.xd.intl.common.callback;

import com.xd.intl.common.base.XDGError;

/**
 * Generic public result: (result, null) on success, (null or false, error) on failure.
 */
public interface Callback<T> {
    void onCallback(T result, XDGError error);
}

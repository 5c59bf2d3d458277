package com.xd.intl.common.callback;

/**
 * The game's listener for account-status changes; the account module hands it out and web pages
 * trigger it through the bridge.
 */
public interface XDGUserStatusChangeCallback {
    void userStatusChange(int userStatus, String message);
}

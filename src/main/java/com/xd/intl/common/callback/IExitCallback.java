package com.xd.intl.common.callback;

/**
 * Told when the user declines the agreement, so the game can close itself.
 */
public interface IExitCallback {
    void onExit();
}

package com.xd.intl.common.global

import com.xd.intl.common.bean.XDGAccessToken
import com.xd.intl.common.bean.XDGUser

/**
 * In-memory store of the logged-in user and token. The account module (or a host without it)
 * fills it through setCurrentUser; payment checks it before paying.
 */
object GlobalUserStore {

    @Volatile
    private var currentUser: XDGUser? = null

    @Volatile
    private var currentAccessToken: XDGAccessToken? = null

    /**
     * Nothing is persisted across processes, so there is nothing to restore: a user set before
     * SDK init stays set.
     */
    fun init() {
    }

    fun getCurrentXDUser(): XDGUser? = currentUser

    fun getCurrentAccessToken(): XDGAccessToken? = currentAccessToken

    /**
     * Login passes both, logout passes nulls.
     */
    @JvmStatic
    fun setCurrentUser(user: XDGUser?, accessToken: XDGAccessToken?) {
        currentUser = user
        currentAccessToken = accessToken
    }
}

package com.xd.intl.common.base

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Hands a Single's value or error to one lambda: (value, null) or (null, error).
 */
class AbstractSubscriber<T>(private val onResult: (T?, Throwable?) -> Unit) : SingleObserver<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onSuccess(t: T & Any) {
        onResult(t, null)
    }

    override fun onError(e: Throwable) {
        onResult(null, e)
    }
}

package com.xd.intl.common.net

import com.xd.intl.common.utils.NetworkUtils
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable

/**
 * Single observer that turns every error into a NetworkError. A blocked request (40040) shows
 * its dialog first and reaches onRequestFailure once the dialog is done.
 */
abstract class NetworkObserver<T> : SingleObserver<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onSuccess(t: T & Any) {
        onRequestSuccess(t)
    }

    override fun onError(e: Throwable) {
        val networkError = NetworkUtils.throwableMap2NetworkError(e)
        NetworkUtils.checkNetworkBlock(networkError) { onRequestFailure(networkError) }
    }

    abstract fun onRequestSuccess(data: T)

    abstract fun onRequestFailure(networkError: NetworkError)
}

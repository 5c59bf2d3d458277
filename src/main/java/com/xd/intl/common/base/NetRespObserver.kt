package com.xd.intl.common.base

import com.xd.intl.common.callback.OnNetReqResultListener
import com.xd.intl.common.utils.NetworkUtils
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

/**
 * Serves both Observable and Single streams. An HTTP error body goes through
 * NetworkUtils.parseResponseErrorBody, so a blocked request (40040) shows its dialog before the
 * listener hears of it. An XDGError raised inside the stream is passed on as it is.
 */
class NetRespObserver<T>(private val listener: OnNetReqResultListener<T>) : Observer<T>, SingleObserver<T> {

    override fun onSubscribe(d: Disposable) {
    }

    override fun onNext(t: T & Any) {
        listener.onSuccess(t)
    }

    override fun onSuccess(t: T & Any) {
        listener.onSuccess(t)
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
        when (e) {
            is XDGError -> listener.onFailure(e.code, e)
            is HttpException -> NetworkUtils.parseResponseErrorBody(e.response()) {
                listener.onFailure(e.code(), it)
            }
            else -> {
                // No HTTP status here: the code stands for both, as in throwableMap2NetworkError.
                val networkError = NetworkUtils.throwableMap2NetworkError(e)
                listener.onFailure(
                    networkError.httpCode,
                    XDGError(networkError.bizCode, networkError.errorMsg, networkError.detailMsg)
                )
            }
        }
    }
}

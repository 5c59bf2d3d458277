/*
 * Kotlin extensions that tie RxJava streams to threads and emitters. ioToMain subscribes on the io
 * scheduler and delivers on the Android main thread. runWithActivity does the same and then
 * subscribes a NetRespObserver that wraps the listener, optionally through a loading transformer.
 * The safe emitter helpers do nothing once the emitter is disposed.
 */
package com.xd.intl.common.utils

import android.app.Activity
import com.xd.intl.common.base.NetRespObserver
import com.xd.intl.common.callback.OnNetReqResultListener
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * `!!` asserts the scheduler chain's platform type as non-null.
 */
fun <T> Single<T>.ioToMain() = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

fun <T> Observable<T>.ioToMain() = subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())!!

fun <T> Observable<T>.runWithActivity(activity: Activity,
                                      result: OnNetReqResultListener<T>,
                                      autoLoadingEnable: Boolean? = false) {

    // Both null and false take the branch without loading.
    if (autoLoadingEnable == true) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(RxLoadingTransformer.newAutoLoadingTransformer<T>(activity))
                .subscribe(NetRespObserver(result))
    } else {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(NetRespObserver(result))
    }
}

fun <T> SingleEmitter<T>.safeOnSuccess(result: T) {
    // A value emitted after disposal is dropped silently.
    if (!this.isDisposed) {
        // RxJava 2 takes no null value; it becomes an error, as RxJava itself would make it.
        if (result == null) onError(NullPointerException("onSuccess called with null")) else onSuccess(result)
    }
}

fun <T> SingleEmitter<T>.safeOnError(throwable: Throwable) {
    // Skipping onError after disposal keeps RxJava 2 from routing the error to RxJavaPlugins as
    // undeliverable.
    if (!this.isDisposed) {
        onError(throwable)
    }
}

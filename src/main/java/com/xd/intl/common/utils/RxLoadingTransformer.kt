package com.xd.intl.common.utils

import android.app.Activity
import com.xd.intl.common.widget.TDSToastManager
import io.reactivex.ObservableTransformer

object RxLoadingTransformer {

    /**
     * Shows the loading overlay while the stream runs: on subscribe, until it ends, fails or is
     * disposed.
     */
    @JvmStatic
    fun <T> newAutoLoadingTransformer(activity: Activity?): ObservableTransformer<T, T> =
        ObservableTransformer { upstream ->
            upstream
                .doOnSubscribe { TDSToastManager.instance().showLoading(activity) }
                .doFinally { TDSToastManager.instance().dismiss() }
        }
}

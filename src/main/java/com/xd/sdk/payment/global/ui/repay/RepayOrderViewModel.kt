/*
 * Keeps the list of orders awaiting repayment, lets the user pay for one, and re-reads the list
 * from the repository until nothing is left to repay. The latest state is held in a
 * BehaviorSubject, so it replays to each new observer. One-off events (a payment error, finishing)
 * go through a PublishSubject, which does not replay them. A timer started by start() triggers
 * list fetches, and repayProduct halts that timer while a payment runs. The owner must call
 * dispose() when done, which cancels the timer and any fetch in flight.
 */
package com.xd.sdk.payment.global.ui.repay

import android.app.Activity
import com.xd.intl.common.net.NetworkError
import com.xd.intl.common.net.NetworkObserver
import com.xd.intl.common.tracker.aliyun.PaymentLogTrace
import com.xd.intl.common.tracker.aliyun.PaymentLogger
import com.xd.intl.common.utils.ActivityUtils
import com.xd.intl.common.utils.ioToMain
import com.xd.intl.payment.callback.XDGPaymentCallback
import com.xd.intl.payment.wallet.XDGPaymentResult
import com.xd.sdk.payment.global.BillingPaymentManager
import com.xd.sdk.payment.global.data.repository.RepayOrderRepository
import com.xd.sdk.payment.global.data.repository.RepayOrderRepositoryImpl
import com.xd.sdk.payment.global.internal.BillingOrderContext
import com.xd.sdk.payment.global.model.RepayOrderItem
import com.xd.sdk.payment.global.model.RepayOrderResult
import com.xd.sdk.payment.global.model.toUiRepayOrderList
import com.xd.sdk.payment.global.ui.repay.RepayOrderContract.RepayOrderAction
import com.xd.sdk.payment.global.ui.repay.RepayOrderContract.RepayOrderEvent
import com.xd.sdk.payment.global.ui.repay.RepayOrderContract.RepayOrderViewState
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

internal class RepayOrderViewModel(
    private val repayOrderRepository: RepayOrderRepository = RepayOrderRepositoryImpl(),
    initialRepayOrderList: List<RepayOrderItem>,
) {
    /**
     * Seeded with the initial list, so the first observer gets a RefundList at once; repayProduct
     * and onRequestFailure also read its current value directly.
     */
    private val stateSubject =
        BehaviorSubject.createDefault<RepayOrderViewState>(
            RepayOrderViewState.RefundList(initialRepayOrderList),
        )
    private val eventSubject = PublishSubject.create<RepayOrderEvent>()
    private val disposables = CompositeDisposable()
    /**
     * Polling is active only while this is non-null and not disposed; startPollingIfNeeded uses it
     * as its guard.
     */
    private var pollingDisposable: Disposable? = null

    /**
     * hide() stops callers from casting back to the subject and pushing states of their own.
     */
    fun observeViewState(): Observable<RepayOrderViewState> = stateSubject.hide()

    fun observeEvent(): Observable<RepayOrderEvent> = eventSubject.hide()

    /**
     * Both actions run the same fetch; they differ only in what triggered them.
     */
    fun dispatch(action: RepayOrderAction) {
        when (action) {
            RepayOrderAction.RefreshAfterRepay -> fetchRefundList()
            RepayOrderAction.PollingRefresh -> fetchRefundList()
        }
    }

    fun start() {
        startPollingIfNeeded()
    }

    /**
     * stopPolling runs first so pollingDisposable is reset before the composite disposes
     * everything it holds.
     */
    fun dispose() {
        stopPolling()
        disposables.dispose()
    }

    fun repayProduct(
        activity: Activity?,
        repayOrder: RepayOrderItem,
    ) {
        // Polling and a fetch still in flight are halted for the whole payment flow so a refresh
        // cannot replace the list underneath it; polling restarts on failure or after a non-empty
        // fetch.
        stopPolling()
        // clear() cancels every held subscription, including a pending fetch and the polling
        // timer, yet the composite still accepts later subscriptions, unlike dispose().
        disposables.clear()
        // The list snapshot is taken before paying and used by both outcomes; any state other than
        // RefundList yields an empty list.
        val currentList =
            when (val state = stateSubject.value) {
                is RepayOrderViewState.RefundList -> {
                    // Hides a stale refresh-error flag so it is not shown during the payment.
                    if (state.showRefreshError) {
                        stateSubject.onNext(state.copy(showRefreshError = false))
                    }
                    state.items
                }

                else -> emptyList()
            }
        // A null or dead activity goes straight to the failure path with code -1.
        if (activity != null && !ActivityUtils.isActivityNotAlive(activity)) {
            BillingPaymentManager.startPaymentProcess(
                activity,
                BillingOrderContext.fromRepayOrder(repayOrder),
                PaymentLogTrace.googleRepay(repayOrder.productId).also {
                    PaymentLogger.repayStart(it)
                },
                object : XDGPaymentCallback<Any>() {
                    override fun onPaymentCallback(
                        result: XDGPaymentResult,
                        data: Any?,
                    ) {
                        // Only code 0 counts as success.
                        if (result.code == 0) {
                            // 本地更新：将对应tradeNo改为补货中状态(5)
                            val updatedOrders = markRepayingItemSupplying(currentList, repayOrder.tradeNo)
                            // Shows the locally updated list before the server confirms it; the
                            // fetch that follows then replaces it.
                            stateSubject.onNext(RepayOrderViewState.RefundList(updatedOrders, false))
                            dispatch(RepayOrderAction.RefreshAfterRepay)
                        } else {
                            // A null debugMessage becomes "unknown error".
                            onRepayFailed(currentList, result.code, result.debugMessage ?: "unknown error")
                        }
                    }
                },
            )
        } else {
            onRepayFailed(currentList, -1, "init activity is Finished, can't handle payment")
        }
    }

    /**
     * Puts back the list as it was before the payment, reports the error to the view, and resumes
     * polling.
     */
    private fun onRepayFailed(
        currentList: List<RepayOrderItem>,
        code: Int,
        message: String,
    ) {
        stateSubject.onNext(RepayOrderViewState.RefundList(currentList, false))
        eventSubject.onNext(RepayOrderEvent.ShowRepayError(code, message))
        startPollingIfNeeded()
    }

    /**
     * ioToMain moves the request off the main thread and delivers results on it; doOnSubscribe
     * registers the request so clear() or dispose() can cancel it.
     */
    private fun fetchRefundList() {
        // 补单查询
        repayOrderRepository
            .fetchRefundList()
            .ioToMain()
            .doOnSubscribe { disposables.add(it) }
            .subscribe(
                object : NetworkObserver<List<RepayOrderItem>>() {
                    override fun onRequestSuccess(data: List<RepayOrderItem>) {
                        // An empty server list, or one that toUiRepayOrderList reduces to nothing,
                        // finishes with RepayComplete; neither path calls startPollingIfNeeded.
                        if (data.isEmpty()) {
                            eventSubject.onNext(RepayOrderEvent.Finish(RepayOrderResult.RepayComplete))
                            return
                        }
                        val uiRepayOrderList = data.toUiRepayOrderList()
                        if (uiRepayOrderList.isEmpty()) {
                            eventSubject.onNext(RepayOrderEvent.Finish(RepayOrderResult.RepayComplete))
                            return
                        } else {
                            stateSubject.onNext(RepayOrderViewState.RefundList(uiRepayOrderList, false))
                            // Does nothing if the timer is already running, for example when this
                            // fetch came from a polling tick.
                            startPollingIfNeeded()
                        }
                    }

                    // Keeps the current items and only raises the error flag; any state other than
                    // RefundList is left unchanged.
                    override fun onRequestFailure(networkError: NetworkError) {
                        (stateSubject.value as? RepayOrderViewState.RefundList)?.let { state ->
                            stateSubject.onNext(state.copy(showRefreshError = true))
                        }
                        startPollingIfNeeded()
                    }
                },
            )
    }

    // Items in the supplying state (5) are left out of the returned list.
    private fun markRepayingItemSupplying(
        currentList: List<RepayOrderItem>,
        repayingTradeNo: String?,
    ): List<RepayOrderItem> =
        currentList.mapNotNull { item ->
            val updatedItem =
                if (item.tradeNo == repayingTradeNo) {
                    // Example: [A status 1, B status 5, C status 1] paying C gives [A]; B is
                    // dropped because it was already 5.
                    item.copy(supplyStatus = 5)
                } else {
                    item
                }
            if (updatedItem.supplyStatus == 5) {
                null
            } else {
                updatedItem
            }
        }

    private fun startPollingIfNeeded() {
        // This is true only when non-null and still active; a null disposable falls through and
        // starts a new timer.
        if (pollingDisposable?.isDisposed == false) {
            return
        }
        pollingDisposable =
            Observable
                .interval(1, 6, TimeUnit.SECONDS)
                .subscribe(
                    {
                        dispatch(RepayOrderAction.PollingRefresh)
                    },
                    {
                        stopPolling()
                    },
                ).also {
                    // Also kept in the composite, so clear() in repayProduct and dispose() cancel
                    // it.
                    disposables.add(it)
                }
    }

    private fun stopPolling() {
        pollingDisposable?.dispose()
        // Resetting to null lets the next startPollingIfNeeded call create a fresh timer.
        pollingDisposable = null
    }
}

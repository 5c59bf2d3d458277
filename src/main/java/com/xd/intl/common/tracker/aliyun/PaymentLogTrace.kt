/*
 * Holds the identifying fields of one payment attempt for logging and lets it pass between Android
 * components as a Parcelable. Each instance gets a random session id unless one is given. The
 * companion factories fix platform, type and channel for Google, web and native flows, while
 * tradeNo and bankTradeNo start empty and are set later. writeToParcel and the private Parcel
 * constructor must keep the same field order.
 */
package com.xd.intl.common.tracker.aliyun

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class PaymentLogTrace(
    val eventSessionId: String = UUID.randomUUID().toString(),
    val productId: String,
    val paymentPlatform: String,
    var paymentType: String,
    var paymentChannel: String,
) : Parcelable {

    /**
     * Volatile so a value assigned on one thread is seen by reads on another; stays empty until an
     * order number is assigned.
     */
    @Volatile
    var tradeNo: String = ""

    @Volatile
    var bankTradeNo: String = ""

    /**
     * Reads strings in exactly the order writeToParcel writes them; a null session id gets a fresh
     * random id, and other nulls become empty strings.
     */
    private constructor(parcel: Parcel) : this(
        eventSessionId = parcel.readString() ?: UUID.randomUUID().toString(),
        productId = parcel.readString().orEmpty(),
        paymentPlatform = parcel.readString().orEmpty(),
        paymentType = parcel.readString().orEmpty(),
        paymentChannel = parcel.readString().orEmpty(),
    ) {
        // Read after the five constructor fields because writeToParcel writes these two last.
        tradeNo = parcel.readString().orEmpty()
        bankTradeNo = parcel.readString().orEmpty()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(eventSessionId)
        dest.writeString(productId)
        dest.writeString(paymentPlatform)
        dest.writeString(paymentType)
        dest.writeString(paymentChannel)
        dest.writeString(tradeNo)
        dest.writeString(bankTradeNo)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, the name Android looks up when rebuilding a
         * Parcelable.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentLogTrace> {
            override fun createFromParcel(parcel: Parcel): PaymentLogTrace = PaymentLogTrace(parcel)

            override fun newArray(size: Int): Array<PaymentLogTrace?> = arrayOfNulls(size)
        }

        @JvmStatic
        fun google(productId: String): PaymentLogTrace {
            return PaymentLogTrace(
                productId = productId,
                paymentPlatform = "Google",
                paymentType = "Google",
                paymentChannel = "Google",
            )
        }

        @JvmStatic
        fun web(productId: String): PaymentLogTrace {
            // Web and native payments leave type and channel empty, unlike the Google factories,
            // which fill all three.
            return PaymentLogTrace(
                productId = productId,
                paymentPlatform = "Web",
                paymentType = "",
                paymentChannel = "",
            )
        }

        @JvmStatic
        fun nativePay(productId: String): PaymentLogTrace {
            return PaymentLogTrace(
                productId = productId,
                paymentPlatform = "NativePay",
                paymentType = "",
                paymentChannel = "",
            )
        }

        @JvmStatic
        fun googleRestore(productId: String): PaymentLogTrace {
            // Differs from google() only in paymentType ("Google_restore"), so logs can tell the
            // Google flows apart.
            return PaymentLogTrace(
                productId = productId,
                paymentPlatform = "Google",
                paymentType = "Google_restore",
                paymentChannel = "Google",
            )
        }

        @JvmStatic
        fun googlePending(productId: String): PaymentLogTrace {
            return PaymentLogTrace(
                productId = productId,
                paymentPlatform = "Google",
                paymentType = "Google_pending",
                paymentChannel = "Google",
            )
        }

        @JvmStatic
        fun googleRepay(productId: String): PaymentLogTrace {
            return PaymentLogTrace(
                productId = productId,
                paymentPlatform = "Google",
                paymentType = "Google_repay",
                paymentChannel = "Google",
            )
        }

        @JvmStatic
        fun googleUnexpected(productId: String): PaymentLogTrace {
            return PaymentLogTrace(
                productId = productId,
                paymentPlatform = "Google",
                paymentType = "Google_unexpected",
                paymentChannel = "Google",
            )
        }
    }
}

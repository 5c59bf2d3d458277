/*
 * Holds an immutable set of parameters for one payment, built step by step through a chained
 * Builder. build() is where a missing game order id gets replaced.
 */
package com.xd.intl.payment.api

import java.util.UUID

/**
 * The constructor is private, so instances come only from newBuilder().build().
 */
class PaymentParams private constructor(
    val gameOrderId: String,
    val productId: String?,
    val roleId: String?,
    val serverId: String?,
    val ext: String?,
    val pendingPurchaseToken: String?
) {

    companion object {

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    class Builder {

        internal var gameOrderId: String? = null

        internal var productId: String? = null

        internal var roleId: String? = null

        internal var serverId: String? = null

        internal var ext: String? = null

        internal var pendingPurchaseToken: String? = null

        fun setGameOrderId(orderId: String?): Builder {
            gameOrderId = orderId;return this
        }

        fun setProductId(productId: String?): Builder {
            this.productId = productId;return this
        }

        fun setRoleId(roleId: String?): Builder {
            this.roleId = roleId;return this
        }

        fun setServerId(serverId: String?): Builder {
            this.serverId = serverId;return this
        }

        fun setExt(ext: String?): Builder {
            this.ext = ext;return this
        }

        fun setPendingPurchaseToken(pendingPurchaseToken: String?): Builder {
            this.pendingPurchaseToken = pendingPurchaseToken;return this
        }

        /**
         * A null or empty gameOrderId becomes a new random UUID string, so building twice without
         * setting it gives two different ids. orEmpty() only satisfies the type, since that value
         * is never empty. All other fields pass through as set, null included.
         */
        fun build(): PaymentParams {
            return PaymentParams(
                if (gameOrderId.isNullOrEmpty()) UUID.randomUUID()
                    .toString() else gameOrderId.orEmpty(),
                productId, roleId, serverId, ext, pendingPurchaseToken
            )
        }
    }

}

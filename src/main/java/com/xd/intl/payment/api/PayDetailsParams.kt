/*
 * Builder collects values: each setter stores one field and returns the builder for chaining.
 * build then copies the current fields into a new instance through the private constructor. Fields
 * that were never set stay null, and payAmount stays 0.0.
 */
package com.xd.intl.payment.api

import java.io.Serializable

/**
 * Game-supplied parameters of a CN payment (native, QR or checkout). Serializable, because the
 * checkout dialog keeps it in its arguments. productName and payAmount are used only when the
 * payment falls back to web pay.
 */
class PayDetailsParams private constructor(
    val productId: String?,
    val gameOrderId: String?,
    val roleId: String?,
    val serverId: String?,
    val ext: String?,
    val productName: String?,
    val payAmount: Double
) : Serializable {

    companion object {
        /**
         * Fixed, so a params object saved in arguments still deserializes after compatible class
         * changes.
         */
        private const val serialVersionUID = 1L

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }

    class Builder {

        private var productId: String? = null

        private var gameOrderId: String? = null

        private var roleId: String? = null

        private var serverId: String? = null

        private var ext: String? = null

        private var productName: String? = null

        /**
         * Stays 0.0 unless setPayAmount is called.
         */
        private var payAmount: Double = 0.0

        fun setProductId(productId: String?): Builder {
            this.productId = productId;return this
        }

        fun setGameOrderId(gameOrderId: String?): Builder {
            this.gameOrderId = gameOrderId;return this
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

        fun setProductName(productName: String?): Builder {
            this.productName = productName;return this
        }

        fun setPayAmount(payAmount: Double): Builder {
            this.payAmount = payAmount;return this
        }

        /**
         * Reads the builder's current fields, so the builder can be changed and built again while
         * earlier results keep their values.
         */
        fun build(): PayDetailsParams {
            return PayDetailsParams(productId, gameOrderId, roleId, serverId, ext, productName, payAmount)
        }
    }
}

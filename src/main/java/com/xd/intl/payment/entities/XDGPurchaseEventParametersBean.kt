/*
 * A Parcelable carrier for a purchase event. writeToParcel writes the five fields in declaration
 * order, and CREATOR rebuilds the object through the private Parcel constructor, which reads them
 * back in that same order.
 */
package com.xd.intl.payment.entities

import android.os.Parcel
import android.os.Parcelable

/**
 * Purchase event returned as success data by the QR flow and tracked by showPurchaseResult.
 * Parcelable, because the QR dialog keeps it in its arguments.
 */
data class XDGPurchaseEventParametersBean(
    val orderID: String?,
    val productID: String?,
    val revenue: Double,
    val currency: String?,
    val quantity: String
) : Parcelable {

    /**
     * The reads must follow writeToParcel's order exactly. readString is nullable, so orEmpty
     * turns it into the non-null quantity.
     */
    private constructor(parcel: Parcel) : this(
        orderID = parcel.readString(),
        productID = parcel.readString(),
        revenue = parcel.readDouble(),
        currency = parcel.readString(),
        quantity = parcel.readString().orEmpty()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(orderID)
        dest.writeString(productID)
        dest.writeDouble(revenue)
        dest.writeString(currency)
        dest.writeString(quantity)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<XDGPurchaseEventParametersBean> {
            override fun createFromParcel(parcel: Parcel): XDGPurchaseEventParametersBean =
                XDGPurchaseEventParametersBean(parcel)

            override fun newArray(size: Int): Array<XDGPurchaseEventParametersBean?> = arrayOfNulls(size)
        }
    }
}

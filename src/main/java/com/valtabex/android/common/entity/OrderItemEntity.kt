/*
 * Describes one ordered product and makes it Parcelable: writeToParcel writes the twelve fields in
 * a fixed order, and CREATOR reads them back in that same order.
 */
package com.valtabex.android.common.entity

import android.os.Parcel
import android.os.Parcelable

/**
 * 订单中的商品; 单个和列表 (ArrayList) 都通过 Parcelable 在 Intent 中传递
 */
data class OrderItemEntity(
    var id: Long = 0, var orderId: Long = 0, var productId: Long = 0, var productSkuId: Long = 0,
    var productName: String = "", var productPic: String? = null, var productPrice: Double? = null,
    var productQuantity: Int = 0, var sp1: String? = null, var sp2: String? = null, var sp3: String? = null,
    var status: Int = 0
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeLong(orderId)
        dest.writeLong(productId)
        dest.writeLong(productSkuId)
        dest.writeString(productName)
        dest.writeString(productPic)
        // writeValue tags the value with its type, so a null price survives the round trip;
        // readValue then returns either a Double or null.
        dest.writeValue(productPrice)
        dest.writeInt(productQuantity)
        dest.writeString(sp1)
        dest.writeString(sp2)
        dest.writeString(sp3)
        dest.writeInt(status)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OrderItemEntity> {
            // Reads the fields in exactly the order they were written, so adding, removing or
            // reordering a field on only one side shifts every field after it. A null name becomes
            // an empty string because productName is non-null.
            override fun createFromParcel(p: Parcel) = OrderItemEntity(
                p.readLong(), p.readLong(), p.readLong(), p.readLong(), p.readString() ?: "", p.readString(),
                p.readValue(Double::class.java.classLoader) as Double?, p.readInt(),
                p.readString(), p.readString(), p.readString(), p.readInt()
            )

            override fun newArray(size: Int) = arrayOfNulls<OrderItemEntity>(size)
        }
    }
}

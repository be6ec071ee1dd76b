package com.valtabex.android.common.entity

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * Holds one refund application record, with every field mutable. Only id, orderId, orderItemId,
 * productId and status must be passed, and the rest default to null. Implementing MultiItemEntity
 * lets a multi-type list adapter choose a layout for each item.
 */
data class ApplyRefundListEntity(
    var id: Long, var orderId: Long, var orderItemId: Long,
    var companyAddressId: Long? = null,var productId: Long,var orderSn: String? = null, var createTime: String? = null,
    var memberId: Long? = null,var memberUsername: String? = null, var returnAmount: Double? = null, var returnName: String? = null,
    var returnPhone: String? = null, var status: Int, var handleTime: String? = null, var productPic: String? = null,
    var productName: String? = null, var productBrand: String? = null, var productAttr: String? = null, var productCount: Int? = null,
    var productPrice: String? = null, var productRealPrice: Double? = null, var reason: String? = null, var description: String? = null,
    var proofPics: String? = null, var handleNote: String? = null, var handleMan: String? = null, var receiveMan: String? = null,
    var receiveTime: String? = null, var receiveNote: String? = null, var sp1: String? = null, var sp2: String? = null, var sp3: String? = null
) : MultiItemEntity {

    /**
     * The item type is the raw status value, so each distinct status value selects its own item
     * layout.
     */
    override fun getItemType(): Int {
        return status
    }
}

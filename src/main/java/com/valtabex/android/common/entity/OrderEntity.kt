/*
 * Holds one order with its items, amounts, payment, delivery and receiver details, and reports its
 * status as the list item type so a multi-type list adapter can pick a layout per order status.
 */
package com.valtabex.android.common.entity

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * As a data class, its equality, hashCode and copy cover every constructor property, including the
 * mutable item list; all properties are var and non-null.
 */
data class OrderEntity(var id : Long
,var orderItemList: MutableList<OrderItemEntity>,var memberId : Long,var orderSn : String,var createTime : String, var memberUsername : String
,var totalAmount : Double, var payAmount : Double, var freightAmount : Double
,var promotionAmount : Double, var integrationAmount : Double, var couponAmount : Double, var discountAmount : Double
,var payType : Int,
var sourceType : Int,
var status : Int,
var orderType : Int,
var integration : Int,var growth : Int,var promotionInfo : String,var deliveryUserName : String
,var deliveryUserPhone : String,var receiverName : String,var receiveTime : String
, var receiverPhone : String, var receiverProvince : String, var receiverCity : String, var receiverRegion : String
, var receiverDetailAddress : String, var confirmStatus : Int, var deleteStatus : Int, var receiverAddressId: Long, var hopeDeliveryTime:String
):MultiItemEntity{
    // The list item type is the order status
    override fun getItemType(): Int {
        // Each distinct status number becomes its own view type, so orders with status 0 and
        // status 3 are laid out separately.
        return status
    }
}

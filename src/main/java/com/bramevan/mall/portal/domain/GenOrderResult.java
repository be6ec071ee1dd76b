/*
 * Wraps a single OrderEntity as the result of generating an order.
 */
package com.bramevan.mall.portal.domain;

import com.valtabex.android.common.entity.OrderEntity;

import lombok.Data;

@Data
public class GenOrderResult {
    private OrderEntity order;
}

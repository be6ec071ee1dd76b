/*
 * Groups a product's id, name and picture with the list of its SKU stock rows and one cart item,
 * so all of them arrive in a single object.
 */
package com.bramevan.mall.portal.domain;

import com.bramevan.mall.model.OmsCartItem;
import com.bramevan.mall.model.PmsSkuStock;

import java.util.List;

import lombok.Data;

@Data
public class CartCollectionProduct {
    private Long id;
    private Long productId;
    private String productName;
    private String productPic;
    private List<PmsSkuStock> skuStockList;
    private OmsCartItem cartItem;
}

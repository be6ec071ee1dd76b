/*
 * Product view that adds three things to the inherited product fields: the shopper's cart line,
 * the product's SKU stock entries and whether it is collected. Plain getters and setters carry
 * these values with no checks.
 */
package com.bramevan.mall.portal.domain;

import com.bramevan.mall.model.OmsCartItem;
import com.bramevan.mall.model.PmsProduct;
import com.bramevan.mall.model.PmsSkuStock;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

public class StockProduct extends PmsProduct {

    /**
     * Cart line tied to this product; it stays null until a caller sets it.
     */
    private OmsCartItem cartItem;

    @ApiModelProperty("默认库存信息，理论上只有一个")
    private List<PmsSkuStock> skuStockList;

    @ApiModelProperty("是否收藏过该产品")
    private Boolean collection;

    public List<PmsSkuStock> getSkuStockList() {
        return skuStockList;
    }

    public void setSkuStockList(List<PmsSkuStock> skuStockList) {
        this.skuStockList = skuStockList;
    }

    public OmsCartItem getCartItem() {
        return cartItem;
    }

    public void setCartItem(OmsCartItem cartItem) {
        this.cartItem = cartItem;
    }

    public Boolean getCollection() {
        return collection;
    }

    public void setCollection(Boolean collection) {
        this.collection = collection;
    }
}

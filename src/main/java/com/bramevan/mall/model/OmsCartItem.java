/*
 * Holds one cart line: the member, product and SKU ids, the quantity and price, the product's
 * display name and picture, and the sp1 to sp3 strings.
 */
package com.bramevan.mall.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class OmsCartItem {
    private Long id;
    private Long memberId;
    private Long productId;
    private Long productSkuId;
    private Integer quantity;
    private BigDecimal price;
    private String productName;
    private String productPic;
    private String sp1;
    private String sp2;
    private String sp3;
}

/*
 * Holds one SKU of a product: its price, integer stock count, the sp1 string and an integer
 * defaultStatus flag.
 */
package com.bramevan.mall.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PmsSkuStock {
    private Long id;
    private Long productId;
    private BigDecimal price;
    private Integer stock;
    private String sp1;
    private Integer defaultStatus;
}

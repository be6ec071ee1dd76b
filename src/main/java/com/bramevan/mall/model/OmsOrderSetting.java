/*
 * Holds order settings: a minimum amount as a BigDecimal and a service phone number.
 */
package com.bramevan.mall.model;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class OmsOrderSetting {
    private BigDecimal minAmount;
    private String servicePhone;
}

/*
 * Holds one return application as it is listed back: status and return amount, then the product's
 * picture, name, sp1 to sp3 strings, price and count, plus the reason, the proof pictures and the
 * creation time.
 */
package com.bramevan.mall.portal.domain;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

@Data
public class OmsOrderReturnApplyResult {
    private Long id;
    private Integer status;
    private BigDecimal returnAmount;
    private String productPic;
    private String productName;
    private String sp1;
    private String sp2;
    private String sp3;
    private BigDecimal productPrice;
    private Integer productCount;
    private String reason;
    private String proofPics;
    private Date createTime;
}

/*
 * Holds one notice sent to a member: title, text, icon, the integer type and client codes, and an
 * optional linked order id and order number.
 */
package com.bramevan.mall.model;

import java.util.Date;

import lombok.Data;

@Data
public class AmsNotice {
    private Long id;
    private Long memberId;
    private String title;
    private String content;
    private String icon;
    private Integer type;
    private Integer client;
    private Long orderId;
    private String orderSn;
    private Date createTime;
}

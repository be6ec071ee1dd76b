/*
 * Carries payment-launch values (app id, nonce, timestamp, signature, prepay id, merchant number,
 * package) plus the order id for checking the result later.
 */
package com.bramevan.mall.portal.domain;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@ToString
@ApiModel
@NoArgsConstructor
@AllArgsConstructor
public class WXConfigVo {

    /**
     * The generated all-args constructor takes fields in declaration order, so reordering them
     * changes every caller's argument order.
     */
    @ApiModelProperty("应用APPID")
    private String appId;

    @ApiModelProperty("随机字符串")
    private String nonceStr;

    @ApiModelProperty("时间戳")
    private String timeStamp;

    @ApiModelProperty("签名")
    private String sign;

    @ApiModelProperty("预支付交易会话ID")
    private String prepayId;

    @ApiModelProperty("商户号")
    private String partnerId;

    @ApiModelProperty("扩展字段")
    private String packageStr;

    @ApiModelProperty("订单id, 查看支付结果需要用到")
    private Long orderId;
}

/*
 * Holds a return application: the order id, the order item id as a string, the reason, a
 * description and the proof pictures string.
 */
package com.bramevan.mall.portal.domain;

import lombok.Data;

@Data
public class OmsOrderReturnApplyParam {
    private Long orderId;
    private String orderItemId;
    private String reason;
    private String description;
    private String proofPics;
}

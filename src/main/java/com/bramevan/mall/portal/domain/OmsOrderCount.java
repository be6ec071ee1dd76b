/*
 * Holds three order counts for a member: unpaid, unreceived and refund.
 */
package com.bramevan.mall.portal.domain;

import lombok.Data;

@Data
public class OmsOrderCount {
    private Integer unPaidCount;
    private Integer unReceiveCount;
    private Integer refundCount;
}

/*
 * Holds one selectable return reason: its id, display name and integer status.
 */
package com.bramevan.mall.model;

import lombok.Data;

@Data
public class OmsOrderReturnReason {
    private Long id;
    private String name;
    private Integer status;
}

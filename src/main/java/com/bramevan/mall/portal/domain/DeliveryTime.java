/*
 * Holds one delivery day label and the list of time strings offered for that day.
 */
package com.bramevan.mall.portal.domain;

import java.util.List;

import lombok.Data;

@Data
public class DeliveryTime {
    private String day;
    private List<String> times;
}

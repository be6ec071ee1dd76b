/*
 * Holds one delivery address of a member: recipient name and phone, province, city, region, detail
 * address and a defaultStatus flag.
 */
package com.bramevan.mall.model;

import lombok.Data;

@Data
public class UmsMemberReceiveAddress {
    private Long id;
    private Long memberId;
    private String name;
    private String phoneNumber;
    private String province;
    private String city;
    private String region;
    private String detailAddress;
    private Integer defaultStatus;
    /**
     * Latitude and longitude are strings, in the same form as the lat and lon string extras that
     * LocationActivity returns.
     */
    private String latitude;
    private String longitude;
}

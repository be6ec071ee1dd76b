/*
 * Holds a product's id, name, picture, subtitle and mobile detail HTML.
 */
package com.bramevan.mall.model;

import lombok.Data;

@Data
public class PmsProduct {
    private Long id;
    private String name;
    private String pic;
    private String subTitle;
    private String detailMobileHtml;
}

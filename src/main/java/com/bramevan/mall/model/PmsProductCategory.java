/*
 * Holds one product category with its name and icon; parentId points to the category it sits
 * under.
 */
package com.bramevan.mall.model;

import lombok.Data;

@Data
public class PmsProductCategory {
    private Long id;
    private Long parentId;
    private String name;
    private String icon;
}

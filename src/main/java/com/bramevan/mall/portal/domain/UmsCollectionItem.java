/*
 * One category group within a collection summary: its name, a count and its products, with
 * Lombok-generated accessors and toString.
 */
package com.bramevan.mall.portal.domain;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class UmsCollectionItem {

    @ApiModelProperty("分类名")
    private String name;

    @ApiModelProperty("数量")
    private Integer count;

    @ApiModelProperty("分类收藏")
    private List<CartCollectionProduct> collection;

}

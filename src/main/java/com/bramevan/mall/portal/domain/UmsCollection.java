/*
 * Collection summary: a label and count, every collected product in one list, and per-category
 * groups; Lombok generates accessors, equality and toString.
 */
package com.bramevan.mall.portal.domain;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class UmsCollection {

    @ApiModelProperty("分类名：全部收藏")
    private String name;

    @ApiModelProperty("数量")
    private Integer count;

    @ApiModelProperty("所有收藏")
    private List<CartCollectionProduct> collection;

    @ApiModelProperty("分类收藏")
    private List<UmsCollectionItem> categoryCollection;

}

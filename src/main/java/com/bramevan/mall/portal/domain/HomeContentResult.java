package com.bramevan.mall.portal.domain;

import java.util.List;

import lombok.Data;

/**
 * Home adverts. linkTo: 0 new products, 1 hot products, 2 web page (url), 3 product list (url is an API path).
 */
@Data
public class HomeContentResult {
    private List<Advertise> advertiseList;
    private List<Advertise> recommendAdvertiseList;

    @Data
    public static class Advertise {
        private String pic;
        private Integer linkTo;
        private String url;
    }
}

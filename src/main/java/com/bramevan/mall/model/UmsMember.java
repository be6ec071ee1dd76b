/*
 * Holds the member profile fields the client shows: username, nickname, icon and phone.
 */
package com.bramevan.mall.model;

import lombok.Data;

@Data
public class UmsMember {
    private Long id;
    private String username;
    private String nickname;
    private String icon;
    private String phone;
}

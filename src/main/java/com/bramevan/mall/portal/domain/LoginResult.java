/*
 * Holds the token string from a login together with the member it belongs to.
 */
package com.bramevan.mall.portal.domain;

import com.bramevan.mall.model.UmsMember;

import lombok.Data;

@Data
public class LoginResult {
    private String token;
    private UmsMember user;
}

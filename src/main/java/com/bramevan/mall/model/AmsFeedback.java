/*
 * Holds one feedback message that a member submitted, with its text and creation time.
 */
package com.bramevan.mall.model;

import java.util.Date;

import lombok.Data;

@Data
public class AmsFeedback {
    private Long id;
    private Long memberId;
    private String content;
    private Date createTime;
}

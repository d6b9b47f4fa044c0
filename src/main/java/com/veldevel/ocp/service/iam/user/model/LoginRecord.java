/*
 * Carries the details of one login attempt: who made it, from which address and agent, when, with
 * what result, and whether the account was locked. Lombok generates the accessors, the builder and
 * both constructors.
 */
package com.veldevel.ocp.service.iam.user.model;

import com.veldevel.ocp.core.constant.iam.LoginResult;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Schema(description = "用户登录记录信息")
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LoginRecord {

    @Schema(description = "用户 id")
    private Long userId;

    @Schema(description = "登录用户用户名.")
    private String username;

    @Schema(description = "登录用户请求客户端 ip 地址.")
    private String clientAddress;

    @Schema(description = "登录用户客户端代理.")
    private String userAgent;

    @Schema(description = "登录时间")
    private OffsetDateTime loginTime;

    @Schema(description = "登录操作的结果，成功或者多种失败情况.")
    private LoginResult loginResult;

    /**
     * A primitive, so it is false unless set through the builder, constructor or setter.
     */
    @Schema(description = "当前用户锁定状态.")
    private boolean accountLocked;

}

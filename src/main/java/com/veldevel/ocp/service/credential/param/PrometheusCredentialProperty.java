/*
 * Lombok data class with constructors and a builder holding Prometheus access settings. It carries
 * no validation constraints, so every field may be null.
 */
package com.veldevel.ocp.service.credential.param;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PrometheusCredentialProperty {
    @Schema(description = "访问外部API的用户, 可以为空")
    private String username;

    @Schema(description = "访问外部API的前端加密密文, 可以为空")
    private String password;

    @Schema(description = "访问外部API的真正的密码, 可以为空")
    private String rawPassword;

    @Schema(description = "启用状态")
    private String status;

    @Schema(description = "prometheus地址")
    private String address;

    /**
     * The port is held as a String, so no numeric or range check applies here.
     */
    @Schema(description = "prometheus端口")
    private String port;

    @Schema(description = "访问Target用户")
    private String authUserName;

    @Schema(description = "访问Target密码")
    private String authPassword;

}

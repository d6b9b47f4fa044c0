/*
 * Holds the settings of an ES credential: its address (required), user name and password. The
 * password is masked on output and left out of toString.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class EsCredentialProperty {

    @Schema(description = "ES 地址")
    @NotNull
    private String url;

    @Schema(description = "ES 用户名")
    private String username;

    @Schema(description = "ES 密码")
    @MaskField
    @ToString.Exclude
    private String password;
}

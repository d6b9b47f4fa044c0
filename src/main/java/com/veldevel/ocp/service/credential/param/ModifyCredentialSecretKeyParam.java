/*
 * Request body holding the replacement secret key for credentials.
 */
package com.veldevel.ocp.service.credential.param;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModifyCredentialSecretKeyParam {

    /**
     * JsonIgnore stops Jackson from reading or writing this field, so it is set through the
     * constructor or setter and never shows up in serialized output.
     */
    @NotNull
    @Schema(description = "new secretKey")
    @JsonIgnore
    private String newSecretKey;
}

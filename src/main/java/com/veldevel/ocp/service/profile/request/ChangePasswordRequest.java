/*
 * Request body for a password change: both the current and new password must be non-null and are
 * marked with MaskField.
 */
package com.veldevel.ocp.service.profile.request;

import com.veldevel.ocp.common.json.MaskField;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ChangePasswordRequest {
    @NotNull(message = "{error.common.field.value.not.null}")
    @MaskField
    String currentPassword;
    @NotNull(message = "{error.common.field.value.not.null}")
    @MaskField
    String newPassword;
}

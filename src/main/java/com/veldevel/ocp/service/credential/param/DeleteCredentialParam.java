/*
 * Request body naming the credentials to delete, as a list of credential IDs.
 */
package com.veldevel.ocp.service.credential.param;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "删除凭证请求")
public class DeleteCredentialParam {

    @Schema(description = "凭证ID列表")
    @NotEmpty
    private List<Long> credentialIdList;

}

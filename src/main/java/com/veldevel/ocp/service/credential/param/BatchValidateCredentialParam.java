/*
 * Request body that carries a list of credential IDs to check in one batch request.
 */
package com.veldevel.ocp.service.credential.param;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
@Schema(description = "接收凭证请求")
public class BatchValidateCredentialParam {
    @Schema(description = "凭证ID列表")
    private List<Long> credentialIdList;
}

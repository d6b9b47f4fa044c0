/*
 * Request body for exporting credentials. It holds a required secret plus a cluster ID or a list
 * of credential IDs to pick which credentials are exported, and validate() checks that at least
 * one of the two is present.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Schema(description = "导出凭证请求")
public class ExportCredentialParam {

    @Schema(description = "凭证加密密钥")
    @NotEmpty
    @MaskField
    private String secret;

    @Schema(description = "集群ID，如果有集群ID，表示导出OB集群的所有凭据")
    private Long clusterId;

    @Schema(description = "凭证ID列表")
    private List<Long> credentialIdList;

    public void validate() {
        // Passes when either one is set, or both. A null clusterId with a null or empty list fails
        // the check under COMMON_ILLEGAL_ARGUMENT, naming both fields.
        ExceptionUtils.require(clusterId != null || CollectionUtils.isNotEmpty(credentialIdList),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "clusterId & credentialIdList");
    }

}

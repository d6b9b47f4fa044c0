/*
 * Request body that switches CPU core binding on or off for a set of servers. The state field
 * carries ON or OFF, and the target type chooses between OB and OB_PROXY servers. Bean validation
 * rejects a missing or empty server id list.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import com.veldevel.ocp.service.bindcpucore.enums.BindCoreServerState;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SwitchBindCoreStateRequest {

    @Schema(description = "是否关闭 ON/OFF")
    private BindCoreServerState state;

    /**
     * Must hold at least one id; an empty or null list fails validation with the shown message
     * key.
     */
    @Schema(description = "serverId集合")
    @NotEmpty(message = "error.common.field.value.not.empty")
    private List<Long> serverIdList;

    @Schema(description = "绑核类型 OB/OB_PROXY")
    private BindCoreTargetType bindCoreTargetType;

}

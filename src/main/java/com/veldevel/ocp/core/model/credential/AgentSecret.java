package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;

import lombok.Data;
import lombok.ToString;

/**
 * The HTTP login of the agent on a host.
 */
@Data
public class AgentSecret {

    private String authType;

    private String username;

    @MaskField
    @ToString.Exclude
    private String password;

    private Long hostId;
}

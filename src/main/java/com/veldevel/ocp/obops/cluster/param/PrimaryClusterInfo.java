package com.veldevel.ocp.obops.cluster.param;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.version.ob.ObVersion;

import lombok.Data;

/**
 * The primary cluster a standby cluster is created for.
 */
@Data
public class PrimaryClusterInfo {
    private Long obClusterId;
    @MaskField
    private String rootSysPassword;
    /**
     * Written as its text ("4.2.1.0-100000012023") so that the request reads back from JSON.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private ObVersion fullVersion;
    private String rootserverJson;
}

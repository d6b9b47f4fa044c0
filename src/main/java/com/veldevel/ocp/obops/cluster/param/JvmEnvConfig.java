package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;

import java.util.List;

import lombok.Data;

/**
 * The Java environment a cluster's servers get, by the services that run in it.
 */
@Data
public class JvmEnvConfig {
    private List<JvmEnvServiceType> jvmEnvServices;
}

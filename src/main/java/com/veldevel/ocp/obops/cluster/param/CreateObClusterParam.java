/*
 * Request body for a new cluster. ClusterOperationUtils.fitCreateObClusterParam fills in defaults
 * when fields are left empty: a PRIMARY type, a fullVersion taken from the first zone whose
 * rpmName is a server package, empty startupParameters, and, for a STANDBY only, an empty
 * primaryClusterInfo.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;

import java.util.List;

import lombok.Data;

/**
 * A request to create a cluster (primary or standby).
 */
@Data
public class CreateObClusterParam {
    private String name;
    private ObClusterType type;
    private ClusterMode clusterMode;
    private String fullVersion;
    @MaskField
    private String password;
    @MaskField
    private String obproxyUserPassword;
    private String primaryZone;
    private List<ObZoneParam> zones;
    private ObStartupParameters startupParameters;
    private ClusterAttributes attributes;
    /**
     * Given an empty default only for a STANDBY; for a primary it stays null unless the caller
     * sets it.
     */
    private PrimaryClusterInfo primaryClusterInfo;
    private Long vpcId;
    private String vpcName;
    private Long arbitrationServiceId;
    private Long objectStorageCredentialId;
    private List<Long> obproxyClusterIds;
    private JvmEnvConfig jvmEnvConfig;
}

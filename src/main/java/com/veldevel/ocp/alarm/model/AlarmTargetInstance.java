package com.veldevel.ocp.alarm.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One cluster of an alarm target, with the hosts or tenants of it the target covers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmTargetInstance {

    private AlarmTargetCluster cluster;

    private List<AlarmTargetHost> hosts;

    private List<AlarmTargetTenant> tenants;

    private List<BinlogOBTenant> binlogTenants;

    /**
     * obClusterId is the id the cluster itself knows; clusterId is its id in the metadb.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetCluster {
        private Long obClusterId;
        private Long clusterId;
        private String name;
        private ObClusterType clusterType;
    }

    /**
     * id is the host's id; hostId is the id of the server (or proxy) on it.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetHost {
        private Long id;
        private Long hostId;
        private String hostIp;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlarmTargetTenant {
        private Long obTenantId;
        private Long tenantId;
        private String name;
        private TenantRole tenantRole;
    }

    /**
     * A database tenant that a binlog service serves, with the cluster it is in.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BinlogOBTenant {
        private Long obClusterId;
        private Long clusterId;
        private String clusterName;
        private Long obTenantId;
        private Long tenantId;
        private String tenantName;
    }
}

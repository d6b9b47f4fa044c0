package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Creating a standby tenant of a primary tenant in a cluster.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateStandbyTenantParam {
    private String name;
    /**
     * The management instance of the primary tenant, in multi-cluster mode.
     */
    private Long primaryOcpClusterId;
    private Long primaryTenantId;
    private Long standbyClusterId;
    private List<ZoneParam> zones;
    private String primaryZone;
    private LogTransportMode logTransportMode;
    private Boolean restoreTenant;
    private Boolean forceDirectlyCreateNetworkStandby;
    /**
     * Tenant parameters to set on the standby tenant.
     */
    private Map<String, String> parameters;

    /**
     * One replica of the tenant: its zone, type and resource pool.
     */
    @Data
    public static class ZoneParam {
        private String name;
        private ReplicaType replicaType;
        /**
         * The unit config the zone's pool uses.
         */
        private String unitSpecName;
        private Long unitCount;
    }

    /**
     * The backup to restore the standby from; without it the primary's own backup storage is used.
     */
    private BackupConfig backupConfig;
}

/*
 * Registered with AlarmTargetService under the key "name-obClusterId".
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Which server addresses of a cluster serve which tenants, both ways round.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RelatedTenantIP {

    /**
     * Cluster name; a later registration with the same name and obClusterId replaces this one.
     */
    private String name;

    private Long obClusterId;

    private Map<String, List<String>> tenant2Ips;

    private Map<String, List<Tenant>> ip2Tenants;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Tenant {
        private String name;
        private Long obTenantId;
    }
}

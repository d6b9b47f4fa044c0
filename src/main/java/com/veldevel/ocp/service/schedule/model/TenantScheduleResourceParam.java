/*
 * Models the tenant form of a schedule resource parameter as nested value objects: a list of
 * targets, each with include and exclude lists that group tenant identifiers under one cluster
 * identifier. Jackson tells it apart by the type name TENANT. Each nested level defines its own
 * field-by-field equality and hash, so two parameters are equal only when the whole tree matches
 * in content and list order.
 */
package com.veldevel.ocp.service.schedule.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * Gives this subtype the Jackson type name TENANT.
 */
@JsonTypeName("TENANT")
@Schema(description = "租户类型的调度资源参数")
@Data
public class TenantScheduleResourceParam implements ScheduleResourceParam {

    @Schema(description = "调度资源目标")
    private List<TenantScheduleResourceTarget> targets;

    @Data
    public static class TenantScheduleResourceTarget {
        @Schema(description = "包含的目标租户，如果为空，表示全部租户")
        private List<MultiTenantResourceIdentifier> includeTargets;
        @Schema(description = "排除的目标租户")
        private List<MultiTenantResourceIdentifier> excludeTargets;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TenantScheduleResourceTarget)) {
                return false;
            }
            TenantScheduleResourceTarget that = (TenantScheduleResourceTarget) o;
            return Objects.equals(includeTargets, that.includeTargets)
                    && Objects.equals(excludeTargets, that.excludeTargets);
        }

        @Override
        public int hashCode() {
            return Objects.hash(includeTargets, excludeTargets);
        }
    }

    @Data
    public static class MultiTenantResourceIdentifier {
        /**
         * Pairs one cluster with the tenants listed inside it; the equality below recurses into
         * ClusterResourceIdentifier and TenantResourceIdentifier.
         */
        private ClusterResourceIdentifier cluster;
        private List<TenantResourceIdentifier> tenants;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MultiTenantResourceIdentifier)) {
                return false;
            }
            MultiTenantResourceIdentifier that = (MultiTenantResourceIdentifier) o;
            return Objects.equals(cluster, that.cluster) && Objects.equals(tenants, that.tenants);
        }

        @Override
        public int hashCode() {
            return Objects.hash(cluster, tenants);
        }
    }

    @Data
    public static class TenantResourceIdentifier {
        @Schema(description = "OB租户名称")
        private Long obTenantId;
        @Schema(description = "租户ID")
        private Long tenantId;
        @Schema(description = "租户名称")
        private String tenantName;

        /**
         * All three fields must match, nulls included, so an identifier with only tenantName set
         * is not equal to one that also sets obTenantId.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TenantResourceIdentifier)) {
                return false;
            }
            TenantResourceIdentifier that = (TenantResourceIdentifier) o;
            return Objects.equals(obTenantId, that.obTenantId) && Objects.equals(tenantId, that.tenantId)
                    && Objects.equals(tenantName, that.tenantName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(obTenantId, tenantId, tenantName);
        }
    }

    @Data
    public static class ClusterResourceIdentifier {
        @Schema(description = "OB集群ID")
        private Long obClusterId;
        @Schema(description = "集群ID")
        private Long clusterId;
        @Schema(description = "集群名称")
        private String clusterName;

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ClusterResourceIdentifier)) {
                return false;
            }
            ClusterResourceIdentifier that = (ClusterResourceIdentifier) o;
            return Objects.equals(obClusterId, that.obClusterId) && Objects.equals(clusterId, that.clusterId)
                    && Objects.equals(clusterName, that.clusterName);
        }

        /**
         * Hashes the same three fields that equals compares, so equal clusters always get equal
         * hash codes.
         */
        @Override
        public int hashCode() {
            return Objects.hash(obClusterId, clusterId, clusterName);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TenantScheduleResourceParam)) {
            return false;
        }
        TenantScheduleResourceParam that = (TenantScheduleResourceParam) o;
        return Objects.equals(targets, that.targets);
    }

    @Override
    public int hashCode() {
        // Yields 0 when targets is null, and otherwise the list hash built from each target's own
        // hashCode.
        return Objects.hashCode(targets);
    }
}

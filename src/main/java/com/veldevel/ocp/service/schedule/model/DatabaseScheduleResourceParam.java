/*
 * Describes a schedule resource that targets databases, as a list of database identifiers, and
 * carries the Jackson type name DATABASE. Explicit equals and hashCode replace the
 * Lombok-generated ones, so equality depends only on the list, and the list compares element by
 * element through the identifier's own field-by-field equality.
 */
package com.veldevel.ocp.service.schedule.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

import lombok.Data;

/**
 * @Description: 库类型的调度资源参数
 */
@Data
@JsonTypeName(value = "DATABASE")
@Schema(description = "库类型的调度资源参数")
public class DatabaseScheduleResourceParam implements ScheduleResourceParam {

    @Schema(description = "数据库资源列表信息")
    private List<DatabaseResourceIdentifier> databases;

    /**
     * Equal when both lists are null or have the same length with pairwise equal identifiers in
     * the same order; [x, y] and [y, x] differ.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DatabaseScheduleResourceParam)) {
            return false;
        }
        DatabaseScheduleResourceParam that = (DatabaseScheduleResourceParam) obj;
        return Objects.equals(databases, that.databases);
    }

    @Override
    public int hashCode() {
        // Follows equals: a null list hashes to 0 and equal lists give equal hashes.
        return Objects.hashCode(databases);
    }

    /**
     * Names one database by its cluster, tenant and database fields, any of which may be null.
     */
    @Data
    public static class DatabaseResourceIdentifier {
        @Schema(description = "OB集群ID")
        private Long obClusterId;
        @Schema(description = "集群ID")
        private Long clusterId;
        @Schema(description = "集群名称")
        private String clusterName;
        @Schema(description = "OB租户名称")
        private Long obTenantId;
        @Schema(description = "租户ID")
        private Long tenantId;
        @Schema(description = "租户名称")
        private String tenantName;
        @Schema(description = "database名称")
        private String databaseName;

        /**
         * All seven fields must match, with a null field matching only another null.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof DatabaseResourceIdentifier)) {
                return false;
            }
            DatabaseResourceIdentifier that = (DatabaseResourceIdentifier) o;
            return Objects.equals(obClusterId, that.obClusterId) && Objects.equals(clusterId, that.clusterId)
                    && Objects.equals(clusterName, that.clusterName) && Objects.equals(obTenantId, that.obTenantId)
                    && Objects.equals(tenantId, that.tenantId) && Objects.equals(tenantName, that.tenantName)
                    && Objects.equals(databaseName, that.databaseName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(obClusterId, clusterId, clusterName, obTenantId, tenantId, tenantName, databaseName);
        }
    }
}

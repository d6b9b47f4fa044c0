/*
 * Carries the table-type parameters for a scheduled resource task as a list of selections. Each
 * selection names a cluster, a tenant and a database, plus the tables chosen in it. @JsonTypeName
 * gives this class the subtype name TABLE among ScheduleResourceParam implementations.
 * Hand-written equals and hashCode replace the Lombok-generated ones, so two parameter sets
 * compare by value down to each table name.
 */
package com.veldevel.ocp.service.schedule.model;

import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonTypeName("TABLE")
@Schema(description = "表类型的调度资源参数")
public class TableScheduleResourceParam implements ScheduleResourceParam {
    @Schema(description = "选中的表信息")
    private List<MultiTableResourceIdentifier> tables;

    @Data
    @NoArgsConstructor
    public static class MultiTableResourceIdentifier {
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
        @Schema(description = "表名称列表")
        private List<String> tableNames;

        /**
         * Compares all eight fields with Objects.equals, so two null fields match. The instanceof
         * test rejects null and accepts subclasses. tableNames is compared as a list, so order
         * counts: [a, b] differs from [b, a].
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MultiTableResourceIdentifier)) {
                return false;
            }
            MultiTableResourceIdentifier that = (MultiTableResourceIdentifier) o;
            return Objects.equals(obClusterId, that.obClusterId)
                    && Objects.equals(clusterId, that.clusterId)
                    && Objects.equals(clusterName, that.clusterName)
                    && Objects.equals(obTenantId, that.obTenantId)
                    && Objects.equals(tenantId, that.tenantId)
                    && Objects.equals(tenantName, that.tenantName)
                    && Objects.equals(databaseName, that.databaseName)
                    && Objects.equals(tableNames, that.tableNames);
        }

        /**
         * Hashes exactly the fields that equals compares, so equal identifiers always share a hash
         * code.
         */
        @Override
        public int hashCode() {
            return Objects.hash(obClusterId, clusterId, clusterName, obTenantId, tenantId, tenantName, databaseName,
                    tableNames);
        }
    }

    /**
     * Equality rests only on the tables list: element by element, in order, through
     * MultiTableResourceIdentifier.equals. Two instances whose tables are both null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableScheduleResourceParam)) {
            return false;
        }
        TableScheduleResourceParam that = (TableScheduleResourceParam) o;
        return Objects.equals(tables, that.tables);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode yields 0 when tables is null, matching equals, which treats two null
        // lists as equal.
        return Objects.hashCode(tables);
    }
}

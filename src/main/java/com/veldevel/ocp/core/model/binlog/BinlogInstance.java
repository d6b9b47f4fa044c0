package com.veldevel.ocp.core.model.binlog;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binlog instance of a binlog cluster and the tenant whose binlog it serves.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogInstance {

    private Long id;

    private String name;

    private Tenant tenant;

    /**
     * The served tenant by its metadb ids.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Tenant {
        private Long clusterId;
        private Long tenantId;
    }
}

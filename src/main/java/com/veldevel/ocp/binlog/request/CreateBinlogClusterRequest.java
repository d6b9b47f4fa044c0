package com.veldevel.ocp.binlog.request;

import com.veldevel.ocp.common.json.MaskField;

import java.util.List;

import lombok.Data;

/**
 * A request to create a binlog cluster: the hosts of its servers and the metadb tenant it keeps its
 * metadata in.
 */
@Data
public class CreateBinlogClusterRequest {
    @MaskField
    private String password;
    private List<Long> servers;
    private BinlogClusterMetadbConfig metadbConfig;

    /**
     * Where the binlog cluster's metadb is reached: a tenant of a managed cluster, by address and
     * user.
     */
    @Data
    public static class BinlogClusterMetadbConfig {
        private Long tenantId;
        private String address;
        private Integer port;
        private String username;
        private Boolean routedByCluster;
    }
}

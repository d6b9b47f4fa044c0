package com.veldevel.ocp.core.config;

import lombok.Data;
import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * How this server relates to other servers. Multi-cluster mode, where several servers manage
 * clusters together, is off unless ocp.multi-cluster.enabled is true.
 */
@Getter
@Component
public class OcpClusterProperty {

    @Value("${ocp.multi-cluster.enabled:false}")
    private boolean multiClusterModeEnabled;

    /**
     * Connection settings of a metadb.
     */
    @Data
    public static class MetaDbProperties {
        private String host;
        private String port;
        private String username;
        private String password;
        private String database;
    }
}

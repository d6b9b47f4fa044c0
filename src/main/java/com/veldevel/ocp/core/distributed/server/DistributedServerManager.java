package com.veldevel.ocp.core.distributed.server;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The instances that share the metadb. This program runs as a single instance, so there are no
 * others.
 */
@Component
public class DistributedServerManager {

    @Autowired
    private LocalServer localServer;

    @Value("${ocp.server.read-only.enabled:false}")
    private boolean readOnly;

    @Value("${ocp.server.task.enabled:true}")
    private boolean taskEnabled;

    public DistributedServer getLocalServer() {
        return localServer;
    }

    public List<DistributedServer> getOtherActiveServers() {
        return List.of();
    }

    /**
     * In read-only mode requests that change data are refused.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isTaskEnabled() {
        return taskEnabled;
    }
}

package com.veldevel.ocp.core.distributed.service;

import com.veldevel.ocp.core.distributed.server.LocalServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Leadership of named services. As the only instance, this one leads every service.
 */
@Component
public class DistributedServiceManager {

    @Autowired
    private LocalServer localServer;

    public DistributedService getLocalService(String name) {
        return new DistributedService(name, true);
    }

    /**
     * Address ("ip:port") of the leader of the service.
     */
    public String getLeader(String name) {
        return localServer.getId();
    }
}

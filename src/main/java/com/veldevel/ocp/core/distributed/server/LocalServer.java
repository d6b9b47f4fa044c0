/*
 * Sets this instance's identity once, when the bean is created: the local ip and server.port (8080
 * when unset), with IPUtils.serverName of the two as its id.
 */
package com.veldevel.ocp.core.distributed.server;

import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.util.IPUtils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This instance: the local ip and the HTTP port.
 */
@Component
public class LocalServer extends DistributedServer {

    public LocalServer(@Value("${server.port:8080}") int port) {
        super(IPUtils.serverName(HostUtils.getLocalIp(), port), HostUtils.getLocalIp(), port);
    }
}

package com.veldevel.ocp.ha.mc;

import org.springframework.stereotype.Component;

/**
 * Proxy password operators reached through the management instance that holds the proxy; here always this one.
 */
@Component
public class McOdpPasswordOperatorFactory {

    @org.springframework.beans.factory.annotation.Autowired
    private com.veldevel.ocp.service.obproxy.OdpPasswordOperatorFactory odpPasswordOperatorFactory;

    /**
     * An operator on the proxy server that the given instance manages; every proxy is this server's.
     */
    public com.veldevel.ocp.obproxyops.OdpPasswordOperator createOperator(Long ocpClusterId,
            com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity obproxyServer) {
        return odpPasswordOperatorFactory.createOperator(obproxyServer);
    }
}

// Stand-in for the SDK's operator on the settings kept in a cluster's sys tenant: the proxyro password kept in memory per cluster.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.OpsConfigOperator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MockOpsConfigOperator implements OpsConfigOperator {

    private static final Map<String, String> PROXYRO_PASSWORDS = new ConcurrentHashMap<>();

    private final String clusterKey;

    public MockOpsConfigOperator(String clusterKey) {
        this.clusterKey = clusterKey;
    }

    @Override
    public String getProxyroPasswd() {
        return PROXYRO_PASSWORDS.get(clusterKey);
    }

    @Override
    public void setProxyroPasswd(String password) {
        PROXYRO_PASSWORDS.put(clusterKey, password);
    }

    @Override
    public void deleteProxyroPasswd() {
        PROXYRO_PASSWORDS.remove(clusterKey);
    }
}

package com.veldevel.ocp.obproxyops;

import com.veldevel.ocp.core.model.odp.ProxyMemory;
import com.veldevel.ocp.odpsdk.model.OdpParameter;

import java.util.List;

/**
 * Reads and writes the proxyro password slots of one proxy, per cluster.
 */
public interface OdpPasswordOperator {

    /**
     * Writes the password into both slots.
     */
    int updateProxyroPassword(String clusterName, String newPasswd);

    /**
     * Writes the password into the slot that does not hold the old one.
     */
    int updateProxyroPassword(String clusterName, String oldPasswd, String newPasswd);

    boolean hasProxyroPassword(String clusterName, String targetPasswd);

    boolean hasClusterPassword(String clusterName);

    List<OdpParameter> listOdpParameters();

    List<ProxyMemory> listProxyMemories();
}

package com.veldevel.ocp.obsdk.operator;

/**
 * Settings the management server keeps inside the cluster's sys tenant.
 */
public interface OpsConfigOperator {

    /**
     * Null when none is kept.
     */
    String getProxyroPasswd();

    void setProxyroPasswd(String password);

    void deleteProxyroPasswd();
}

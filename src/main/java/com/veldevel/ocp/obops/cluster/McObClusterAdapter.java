package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.service.credential.CredentialService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cluster operations across management instances; here always run on this one.
 */
@Component
public class McObClusterAdapter {

    @Autowired
    private CredentialService credentialService;

    /**
     * The password of a user of the sys tenant of the (primary) cluster, as kept in the credentials.
     */
    public String getPrimaryClusterSysPassword(String clusterName, String username) {
        return credentialService.acquireObPassword("sys", clusterName, username);
    }
}

/*
 * Credential secret of a tenant's keystore, naming the cluster and tenant both by id and by name;
 * the password is left out of toString.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;

import lombok.Data;
import lombok.ToString;

/**
 * The keystore password of an Oracle-mode tenant.
 */
@Data
public class KeystoreSecret {

    private Long clusterId;

    private Long tenantId;

    private String clusterName;

    private String tenantName;

    private String keystore;

    @MaskField
    @ToString.Exclude
    private String password;
}

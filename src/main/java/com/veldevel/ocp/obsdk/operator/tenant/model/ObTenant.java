/*
 * Lombok @Data bean returned by TenantOperator's listTenant and getTenant; role, arbitration
 * status and restore mode are typed as enums, and the service name is a nested bean.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

/**
 * A tenant as the cluster lists it.
 */
@Data
public class ObTenant {

    private Long tenantId;
    private String tenantName;
    private String primaryZone;
    private String locality;
    /**
     * MYSQL or ORACLE.
     */
    private String compatibilityMode;
    private Boolean locked;
    private Boolean readOnly;
    private TenantRole tenantRole;
    private TenantArbitrationStatus arbitrationServiceStatus;
    private Long existSeconds;
    private RestoreDataMode restoreDataMode;
    /**
     * Whether the name is started comes from serviceStatus.isStarted() on this nested bean.
     */
    private TenantServiceName serviceName;
}

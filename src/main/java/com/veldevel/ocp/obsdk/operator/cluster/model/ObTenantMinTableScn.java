/*
 * Lombok @Data bean keyed by tenantId with two boxed Long positions.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

@Data
public class ObTenantMinTableScn {

    private Long tenantId;
    private Long minSysTableScn;
    private Long minUserTableScn;
}

/*
 * Lombok @Data bean of mutable String fields, each null until its setter runs.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

@Data
public class CreateTenantInput {

    private String name;
    private String primaryZone;
    private String locality;
    /**
     * MYSQL or ORACLE.
     */
    private String mode;
}

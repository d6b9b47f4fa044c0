/*
 * Lombok @Data bean carrying a single String field, null until set.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

@Data
public class CloneTenantInput {

    private String clonedTenantName;
}

/*
 * Lombok @Data bean pairing the clone and its source tenant by id and name; status stays raw text.
 */
package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.Data;

@Data
public class TenantCloneProgress {

    private Long cloneTenantId;
    private String cloneTenantName;
    private Long sourceTenantId;
    private String sourceTenantName;
    private String status;
}

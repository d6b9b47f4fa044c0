package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One resource unit of a tenant: the server of the zone it sits on.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Unit {
    private Long serverId;
    private String zoneName;
}

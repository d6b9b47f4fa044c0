/*
 * Lombok generates the accessors, equals, hashCode, toString, builder and both constructors, and
 * connectable() decides from status alone whether the instance may be called.
 */
package com.veldevel.ocp.core.mc.management.model;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.enums.OcpClusterRole;
import com.veldevel.ocp.core.mc.enums.OcpClusterStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A management instance and the metadb it works on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcpCluster {
    private Long id;
    private String name;
    private OcpClusterRole role;
    private OcpClusterStatus status;
    /**
     * Left out of the generated toString, so logging an instance does not print its metadb
     * connection properties.
     */
    @ToString.Exclude
    private OcpClusterProperty.MetaDbProperties connectProperties;

    /**
     * Offline or abandoned instances are not called.
     */
    public boolean connectable() {
        // A null status counts as connectable, because it equals neither excluded value.
        return status != OcpClusterStatus.OFFLINE && status != OcpClusterStatus.ABANDONED;
    }
}

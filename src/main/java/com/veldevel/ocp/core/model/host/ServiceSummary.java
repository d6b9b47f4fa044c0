/*
 * Holds a service's id, its HostServiceType and its name; Lombok supplies accessors, equality, a
 * builder and both constructors.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service reserved on a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServiceSummary {

    private Long id;

    private HostServiceType type;

    private String name;
}

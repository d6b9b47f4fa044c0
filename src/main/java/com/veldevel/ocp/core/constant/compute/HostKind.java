/*
 * Kind of host: a dedicated physical machine or a dedicated container.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostKind {
    DEDICATED_PHYSICAL_MACHINE,
    DEDICATED_CONTAINER,
}

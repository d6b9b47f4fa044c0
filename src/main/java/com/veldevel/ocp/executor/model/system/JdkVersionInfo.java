/*
 * Result entry pairing a host address with the JDK version and the Java home folder found on that
 * host.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JDK found on a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JdkVersionInfo {

    private String hostIpAddress;

    private String jdkVersion;

    private String javaHome;
}

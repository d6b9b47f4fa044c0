/*
 * Result wrapper holding a single JdkVersionInfo for the asked host, not a list of them.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JDK of a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JdkVersionsResult {

    private JdkVersionInfo jdkVersionInfo;
}

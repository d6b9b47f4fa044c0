/*
 * Lists the ports whose listeners should be looked for on a host.
 */
package com.veldevel.ocp.executor.model.compute.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ports to look for listeners on.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortOccupiedRequest {

    private List<Integer> portList;
}

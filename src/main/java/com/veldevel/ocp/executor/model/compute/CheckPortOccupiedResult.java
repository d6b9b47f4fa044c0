/*
 * Answers a port-occupied check with one entry per port, each saying whether the port is in use.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * For each asked port, whether something listens on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortOccupiedResult {

    /**
     * The builder default gives an empty list rather than null.
     */
    @Builder.Default
    private List<PortOccupied> resultList = new ArrayList<>();

    /**
     * One port and whether it was found in use.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PortOccupied {
        private Integer port;
        private Boolean occupied;
    }
}

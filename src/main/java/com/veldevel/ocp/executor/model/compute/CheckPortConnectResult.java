/*
 * Lists the addresses and ports a port check could not reach; an empty list means every port was
 * reachable.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Ports that could not be reached, by address.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortConnectResult {

    @Builder.Default
    private List<CheckPortConnectItem> unconnectableItems = new ArrayList<>();

    /**
     * True only when no item was recorded as unreachable.
     */
    public boolean isAllConnectable() {
        return unconnectableItems.isEmpty();
    }
}

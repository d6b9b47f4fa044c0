/*
 * Groups the addresses, each with its ports, that a host should try to connect to.
 */
package com.veldevel.ocp.executor.model.compute.request;

import com.veldevel.ocp.executor.model.compute.CheckPortConnectItem;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Addresses and ports to try from a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortConnectRequest {

    /**
     * The builder default gives an empty list, so put works on a built request.
     */
    @Builder.Default
    private List<CheckPortConnectItem> items = new ArrayList<>();

    /**
     * Appends the item as given and does not merge it with another item for the same address.
     */
    public void put(CheckPortConnectItem item) {
        items.add(item);
    }
}

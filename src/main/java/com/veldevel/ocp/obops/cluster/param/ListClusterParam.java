/*
 * Lombok filter for cluster listings with a single field. WithRemote declares only NONE.
 */
package com.veldevel.ocp.obops.cluster.param;

import com.veldevel.ocp.obops.cluster.model.WithRemote;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Filter for listing clusters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ListClusterParam {
    private WithRemote withRemote;
}

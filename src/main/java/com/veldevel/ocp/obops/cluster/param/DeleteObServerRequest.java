package com.veldevel.ocp.obops.cluster.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeleteObServerRequest {
    private Long serverId;
    /**
     * Leaves the host alone: the observer is only removed from the cluster and the metadb.
     */
    private boolean skipHostOperation;
}

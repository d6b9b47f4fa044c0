package com.veldevel.ocp.core.model.obproxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names a proxy cluster by its id and name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyClusterIdentity {
    private Long id;

    private String name;
}

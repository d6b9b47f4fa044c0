package com.veldevel.ocp.binlog.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names a binlog cluster by its id and name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogClusterIdentity {
    private Long id;

    private String name;
}

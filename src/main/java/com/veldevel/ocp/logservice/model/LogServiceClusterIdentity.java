package com.veldevel.ocp.logservice.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Names a log service cluster by its id and name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceClusterIdentity {
    private Long id;

    private String name;
}

package com.veldevel.ocp.obops.arbitration.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A group of arbitration services; a member stands in for another by priority.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArbitrationServiceGroup {
    private Long id;
    private String name;
    private List<ArbitrationServiceInfo> arbitrationServices;
}

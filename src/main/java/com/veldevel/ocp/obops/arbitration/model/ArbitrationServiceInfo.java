/*
 * Holds one arbitration service's address, status and priority together with the name of its
 * group, as ArbitrationGroupService builds it from the service row.
 */
package com.veldevel.ocp.obops.arbitration.model;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An arbitration service as a member of its group.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ArbitrationServiceInfo {
    private Long id;
    private String svrIp;
    private Integer svrPort;
    private ArbitrationServiceStatus status;
    private Integer priority;
    private String groupName;
}

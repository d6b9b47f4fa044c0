package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A host as listed in bulk: its address, status and hardware.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostOverview {

    private Long id;

    private String innerIpAddress;

    private HostStatus status;

    private HardwareConfig hardwareConfig;
}

package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A managed machine with the services reserved on it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Host {

    private Long id;

    private String name;

    private String innerIpAddress;

    private Integer sshPort;

    private Long vpcId;

    private HostStatus status;

    private HostKind kind;

    /**
     * As Architecture.toString() gives it, e.g. "x86_64".
     */
    private String architecture;

    private List<ServiceSummary> services;

    /**
     * The IO benchmark of the host's disks, as the last calibration measured it; empty before one.
     */
    private List<com.veldevel.ocp.executor.model.ob.IoBenchStair> ioPerformance;
}

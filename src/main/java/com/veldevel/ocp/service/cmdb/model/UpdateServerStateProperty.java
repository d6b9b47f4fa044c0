package com.veldevel.ocp.service.cmdb.model;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The new status of a host, to be told to the CMDB; the host is known there by its serial number.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateServerStateProperty {

    private HostStatus hostStatus;
    private String serialNumber;
}

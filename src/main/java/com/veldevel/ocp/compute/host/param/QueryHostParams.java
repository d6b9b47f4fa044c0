package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;

import lombok.Data;

/**
 * Filters of a host listing; a null or empty filter does not restrict. The keyword may hold
 * several terms separated by commas or whitespace.
 */
@Data
public class QueryHostParams {

    private String keyword;

    private List<Long> tagIdList;

    private List<Long> idcIdList;

    private List<Long> regionIdList;

    private List<Long> hostTypeIdList;

    private List<HostKind> kindList;

    private List<HostStatus> statusList;

    private List<HostServiceType> includedServiceTypes;

    private List<HostServiceType> excludedServiceTypes;
}

/*
 * The vm flag is a primitive, so it reads false when the value is absent.
 */
package com.veldevel.ocp.service.cmdb.model;

import lombok.Data;

/**
 * A server item of the CMDB.
 */
@Data
@Deprecated(forRemoval = true)
public class CmdbServer {
    private String sn;
    private String ip;
    private String idcAbbreviation;
    private String hostType;
    private boolean vm;
    private String appServerState;
    private String appGroupName;
}

/*
 * Bound from ocp.cmdb.* by the cmdbConfig bean. The lists start empty rather than null. Unset
 * values keep the defaults: a connect timeout of 5, a read timeout of 30 and a sync interval of
 * 300, which is five minutes.
 */
package com.veldevel.ocp.service.cmdb.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Settings of the CMDB sync (ocp.cmdb.*). Timeouts and the sync interval are in seconds.
 */
@Data
@Deprecated(forRemoval = true)
public class CmdbConfig {
    private String host;
    private String account;
    private String accessKey;
    private String appName;
    private String schemaName;
    private String employeeId;
    private String employeeNickname;
    private List<String> pes = new ArrayList<>();
    private List<String> employeeGroupNames = new ArrayList<>();
    private List<String> syncAppGroups = new ArrayList<>();
    private String bufferAppGroup;
    private String sshUser;
    private int connectTimeout = 5;
    private int readTimeout = 30;
    private long syncInterval = 300;
}

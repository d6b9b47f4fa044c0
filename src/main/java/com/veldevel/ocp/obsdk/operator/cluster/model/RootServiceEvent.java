/*
 * Lombok @Data bean for one event row: module and event name the entry, and four name/value string
 * pairs carry its details.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * One entry of the root service event history.
 */
@Data
public class RootServiceEvent {

    private Timestamp gmtCreate;
    private String module;
    private String event;
    private String name1;
    private String value1;
    private String name2;
    private String value2;
    private String name3;
    private String value3;
    private String name4;
    private String value4;
    private String rsSvrIp;
    /**
     * The port is kept as a String here, unlike the Integer svrPort of ServerEvent and ObServer.
     */
    private String rsSvrPort;
}

/*
 * Lombok @Data bean for one server event row; module and event name the entry, and two name/value
 * string pairs carry its details.
 */
package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.sql.Timestamp;

import lombok.Data;

/**
 * One entry of the server event history.
 */
@Data
public class ServerEvent {

    private Timestamp gmtCreate;
    private String svrIp;
    private Integer svrPort;
    private String module;
    private String event;
    private String name1;
    private String value1;
    private String name2;
    private String value2;
}

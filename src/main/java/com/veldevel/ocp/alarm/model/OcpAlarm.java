package com.veldevel.ocp.alarm.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * An alarm: its type (e.g. "ob_cluster_rs_not_same"), what it is about and its labels. The id and
 * the creation time are set once it is stored.
 */
@Data
public class OcpAlarm {

    private Long id;

    private String alarmType;

    private OcpAlarmStatus status;

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private OcpLabels labels;

    private OffsetDateTime createTime;

    public OcpAlarm alarmType(String alarmType) {
        this.alarmType = alarmType;
        return this;
    }

    public OcpAlarm status(OcpAlarmStatus status) {
        this.status = status;
        return this;
    }

    public OcpAlarm appType(OcpAppType appType) {
        this.appType = appType;
        return this;
    }

    public OcpAlarm scope(OcpAlarmScope scope) {
        this.scope = scope;
        return this;
    }

    public OcpAlarm labels(OcpLabels labels) {
        this.labels = labels;
        return this;
    }
}

package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The objects alarms of one application and scope can be raised on, e.g. all database clusters
 * for OCEANBASE / CLUSTER.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AlarmTarget {

    private OcpAppType appType;

    private OcpAlarmScope scope;

    private List<AlarmTargetInstance> includeTargets;
}

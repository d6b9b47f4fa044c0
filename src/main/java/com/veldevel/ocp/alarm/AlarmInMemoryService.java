package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Service;

/**
 * Alarms that cannot go to the metadb, such as the metadb being unreachable: kept in this
 * instance's memory, the latest one per type and labels.
 */
@Slf4j
@Service
public class AlarmInMemoryService {

    private final Map<String, OcpAlarm> alarms = new ConcurrentHashMap<>();

    public void createAlarm(OcpAlarm alarm) {
        Validate.notEmpty(alarm.getAlarmType(), "alarmType is empty");
        alarm.setCreateTime(OffsetDateTime.now());
        OcpLabels labels = alarm.getLabels() == null ? new OcpLabels() : alarm.getLabels();
        alarms.put(alarm.getAlarmType() + labels, alarm);
        log.warn("Alarm {} raised in memory, labels={}", alarm.getAlarmType(), labels);
    }
}

/*
 * Stores alarms in the metadb through OcpAlarmRepository. create copies the model into an entity,
 * fills in the defaults and saves it. It then maps the saved entity back, so the caller gets the
 * stored form with its id and creation time.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpAlarmStatus;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.alarm.OcpAlarmEntity;
import com.veldevel.ocp.core.metadb.repo.alarm.OcpAlarmRepository;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Raises alarms: each one is stored in the metadb.
 */
@Slf4j
@Service
public class OcpAlarmService {

    @Autowired
    private OcpAlarmRepository ocpAlarmRepository;

    /**
     * An alarm without a status is ACTIVE. Returns the stored alarm, with its id and creation time.
     */
    public OcpAlarm create(OcpAlarm alarm) {
        // A null or empty alarm type throws before anything is built or saved.
        Validate.notEmpty(alarm.getAlarmType(), "alarmType is empty");
        OcpAlarmEntity entity = new OcpAlarmEntity();
        entity.setAlarmType(alarm.getAlarmType());
        entity.setStatus(alarm.getStatus() == null ? OcpAlarmStatus.ACTIVE : alarm.getStatus());
        entity.setAppType(alarm.getAppType());
        entity.setScope(alarm.getScope());
        // Null labels are written as the JSON of an empty OcpLabels rather than left null.
        entity.setLabels(JsonUtils.toJson(alarm.getLabels() == null ? new OcpLabels() : alarm.getLabels()));
        // Reassigned so the returned model carries the id assigned on save.
        entity = ocpAlarmRepository.save(entity);
        log.info("Alarm {} raised: {}", entity.getId(), entity);
        return toModel(entity);
    }

    private static OcpAlarm toModel(OcpAlarmEntity entity) {
        OcpAlarm alarm = new OcpAlarm()
                .alarmType(entity.getAlarmType())
                .status(entity.getStatus())
                .appType(entity.getAppType())
                .scope(entity.getScope())
                .labels(JsonUtils.fromJson(entity.getLabels(), OcpLabels.class));
        // OcpAlarm has no fluent setters for id and createTime, so the plain setters are used
        // here.
        alarm.setId(entity.getId());
        alarm.setCreateTime(entity.getCreateTime());
        return alarm;
    }
}

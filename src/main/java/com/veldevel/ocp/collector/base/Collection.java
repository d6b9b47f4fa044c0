/*
 * JPA entity stored in collector_collection, one row per requested run. The constructor records
 * the scenario, timeout, target, trigger and alarm, and serializes the run's parameter values to
 * JSON in a TEXT column.
 */
package com.veldevel.ocp.collector.base;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.selfcure.common.Params;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One requested run of a collection scenario against a target.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "collector_collection")
public class Collection {

    /**
     * Assigned by the database's identity column on insert, so it stays null until the row is
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long scenarioId;

    /**
     * The constructor leaves this null; it must be set separately.
     */
    private String scenarioName;

    private Long timeoutSeconds;

    private String targetType;

    private Long targetId;

    private String triggerType;

    private String triggerEventName;

    private Long alarmId;

    @Column(columnDefinition = "TEXT")
    private String paramsJson;

    public Collection(Long scenarioId, Long timeoutSeconds, String targetType, Long targetId, String triggerType,
            String triggerEventName, Long alarmId, Params params) {
        this.scenarioId = scenarioId;
        this.timeoutSeconds = timeoutSeconds;
        this.targetType = targetType;
        this.targetId = targetId;
        this.triggerType = triggerType;
        this.triggerEventName = triggerEventName;
        this.alarmId = alarmId;
        // params must not be null. Only its values are stored, as a JSON string.
        this.paramsJson = JsonUtils.toJsonString(params.getValues());
    }
}

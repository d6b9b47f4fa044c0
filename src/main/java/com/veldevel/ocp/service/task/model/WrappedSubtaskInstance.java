/*
 * Copies a SubtaskInstance field by field into a subclass that also holds a list of
 * InstanceFullTag entries. The constructor leaves that list null until setTags is called.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.model.SubtaskInstance;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Extends {@link SubtaskInstance}, add some materialized tags
 */
public class WrappedSubtaskInstance extends SubtaskInstance {

    @Setter
    @Getter
    private List<InstanceFullTag> tags;

    /**
     * A null instance fails at the first getter call. Any SubtaskInstance property not listed here
     * keeps its default value in the wrapper, so a new property needs its own line here.
     */
    public WrappedSubtaskInstance(SubtaskInstance instance) {
        setId(instance.getId());
        setSeriesId(instance.getSeriesId());
        setTaskId(instance.getTaskId());
        setName(instance.getName());
        setDescription(instance.getDescription());
        setTimeout(instance.getTimeout());
        setStatus(instance.getStatus());
        setExecutor(instance.getExecutor());
        setRunTime(instance.getRunTime());
        setContext(instance.getContext());
        setCreateTime(instance.getCreateTime());
        setStartTime(instance.getStartTime());
        setFinishTime(instance.getFinishTime());
        setNodeType(instance.getNodeType());
        setParallelIdx(instance.getParallelIdx());
        setOperation(instance.getOperation());
        setUpstreams(instance.getUpstreams());
        setDownstreams(instance.getDownstreams());
        setProhibitRollback(instance.isProhibitRollback());
    }
}

package com.veldevel.ocp.core.task.engine.constants;

import lombok.Getter;

/**
 * Cluster operations whose tasks are known by name, e.g. to find their pre-check records.
 */
@Getter
public enum ObOperationTaskType {
    CREATE_PRIMARY_OB_CLUSTER("Create cluster"),
    CREATE_STANDBY_OB_CLUSTER("Create standby cluster"),
    SUBMIT_UPGRADE_OB_CLUSTER_DAG("Upgrade cluster");

    /**
     * The name of the task template that performs the operation.
     */
    private final String taskName;

    ObOperationTaskType(String taskName) {
        this.taskName = taskName;
    }
}

/*
 * Names the operations that run pre-checks, and decides by exact task name whether an operation
 * task counts as a pre-check task.
 */
package com.veldevel.ocp.service.precheck.model;

import com.veldevel.ocp.core.task.engine.constants.ObOperationTaskType;

import java.util.Set;

public enum PreCheckScenario {
    CREATE_OB_CLUSTER,
    UPGRADE_OB_CLUSTER,
    CREATE_BINLOG_CLUSTER,
    MOVE_OUT_OBPROXY_CLUSTER;


    /**
     * 预检查操作任务名称
     * 仅以下操作的任务视为预检查任务
     */
    private static final Set<String> PRECHECK_OPERATION_TASK_NAMES = Set.of(
            ObOperationTaskType.CREATE_PRIMARY_OB_CLUSTER.getTaskName(),
            ObOperationTaskType.CREATE_STANDBY_OB_CLUSTER.getTaskName(),
            ObOperationTaskType.SUBMIT_UPGRADE_OB_CLUSTER_DAG.getTaskName(),
            "Create binlog cluster");

    /**
     * A null name returns false before contains is reached, which matters because a Set.of set
     * throws NullPointerException on contains(null).
     */
    public static boolean isPreCheckTask(String taskName) {
        return taskName != null && PRECHECK_OPERATION_TASK_NAMES.contains(taskName);
    }
}

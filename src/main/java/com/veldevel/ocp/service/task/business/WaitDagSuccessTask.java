/*
 * Holds a subtask until another task instance finishes, polling its status through
 * TaskInstanceManager every 60 between checks. The instance id is looked up in the context through
 * WAIT_TASK_INSTANCE_ID, with DAG_ID passed as the next key. Success needs the instance to reach
 * SUCCESSFUL with no subtask whose operation is ROLLBACK. A rolled-back instance, a cancel, or
 * running out of polls leaves isSuccess false for the final unExpected check.
 */
package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WaitDagSuccessTask implements Subtask {
    /**
     * Written by cancel and read by the poll loop between checks, so a cancel is seen only after
     * the current wait ends.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Wait dag success";
    }

    @Override
    public int getDefaultTimeout() {
        return 7 * 24 * 60 * 60;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }

    @Override
    public Context run(Context context) {
        // Cleared on each run so that a cancel from an earlier attempt does not stop a new one.
        cancelled.set(false);
        int checkInterval = 60;
        TaskInstanceManager taskInstanceManager = BeanUtils.getBean(TaskInstanceManager.class);
        long taskInstanceId = ContextUtils.getContextLongValueOrNext(context, ContextKey.WAIT_TASK_INSTANCE_ID,
                ContextKey.DAG_ID);
        boolean isSuccess = false;
        // Poll count is timeout / 60 with integer division; with the default 7 × 24 × 60 × 60 =
        // 604800 that gives 10080 checks.
        for (int i = 0; i < getTimeout() / checkInterval && !cancelled.get(); i++) {
            TaskInstance taskInstance = taskInstanceManager.getTaskInstance(taskInstanceId);
            if(taskInstance.getStatus() != TaskState.SUCCESSFUL) {
                log.info("dag {} not finish, will check later",taskInstanceId);
                TaskUtils.waitFor(checkInterval);
                continue;
            }
            // SUCCESSFUL alone is not enough: any subtask with a ROLLBACK operation means the
            // instance rolled back, and the loop stops without success.
            if (taskInstance.getSubtasks().stream().noneMatch(t -> SubtaskOperation.ROLLBACK == t.getOperation())) {
                log.info("dag {} successfully finished",taskInstanceId);
                isSuccess = true;
            } else {
                log.info("dag {} rollbacked",taskInstanceId);
            }
            break;
        }
        ExceptionUtils.unExpected(isSuccess, String.format("dag %s not successfully finished", taskInstanceId),
                "dag not successful");
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("no need to rollback");
        return c;
    }
}

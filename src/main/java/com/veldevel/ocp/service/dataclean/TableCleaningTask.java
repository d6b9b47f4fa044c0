/*
 * Runs table cleanup as a subtask: run fetches the TableCleaningService bean, calls cleanAll
 * synchronously and returns the context unchanged. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.dataclean;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

public class TableCleaningTask implements Subtask {

    @Override
    public String getName() {
        return "Clean table records";
    }

    @Override
    public int getDefaultTimeout() {
        return 1000;
    }

    @Override
    public Context run(Context c) {
        TableCleaningService tableCleaningService = BeanUtils.getBean(TableCleaningService.class);
        // Blocks until every priority group has finished or cleanAll returns early.
        tableCleaningService.cleanAll();
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
    }

}

/*
 * Handler for steps that submit tasks and report the submitted task instance ids as a list.
 */
package com.veldevel.ocp.service.sop.handler;

import java.util.List;
import java.util.function.Function;

public interface ExecutableStepHandler extends SopStepHandler {
    List<Long> execute(SopExecutionContext context);

    /**
     * For steps that submit at most one task, turning the single id returned by fn into the list
     * form.
     */
    static ExecutableStepHandler of(String stepKey, Function<SopExecutionContext, Long> fn) {
        return new ExecutableStepHandler() {
            @Override
            public String getStepKey() {
                return stepKey;
            }

            @Override
            public List<Long> execute(SopExecutionContext context) {
                Long taskInstanceId = fn.apply(context);
                // A null id gives a null list rather than an empty one; id 42 gives [42].
                return taskInstanceId == null ? null : List.of(taskInstanceId);
            }
        };
    }

    /**
     * For steps that submit several tasks; the list from fn, empty or null included, is returned
     * unchanged.
     */
    static ExecutableStepHandler ofMulti(String stepKey, Function<SopExecutionContext, List<Long>> fn) {
        return new ExecutableStepHandler() {
            @Override
            public String getStepKey() {
                return stepKey;
            }

            @Override
            public List<Long> execute(SopExecutionContext context) {
                return fn.apply(context);
            }
        };
    }
}

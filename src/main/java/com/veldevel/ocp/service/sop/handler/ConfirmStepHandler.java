/*
 * Handler for confirmation steps, which act on or check the execution context and return no task
 * ids.
 */
package com.veldevel.ocp.service.sop.handler;

import java.util.function.Consumer;

public interface ConfirmStepHandler extends SopStepHandler {
    void confirm(SopExecutionContext context);

    /**
     * Binds a step key to a consumer so a handler bean can be declared as a lambda.
     */
    static ConfirmStepHandler of(String stepKey, Consumer<SopExecutionContext> fn) {
        return new ConfirmStepHandler() {
            @Override
            public String getStepKey() {
                return stepKey;
            }

            @Override
            public void confirm(SopExecutionContext context) {
                fn.accept(context);
            }
        };
    }
}

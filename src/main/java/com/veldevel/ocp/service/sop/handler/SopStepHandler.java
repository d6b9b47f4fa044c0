package com.veldevel.ocp.service.sop.handler;

/**
 * Runs the steps of one step key; the step service picks it by key.
 */
public interface SopStepHandler {

    String getStepKey();

    /**
     * Checks the step can run; throws when it cannot. Runs before the step is marked RUNNING.
     */
    default void validate(SopExecutionContext context) {}
}

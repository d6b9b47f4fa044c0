package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task. The engine makes a fresh instance of the class for every run (no-arg
 * constructor, then Spring autowiring), so a subtask keeps no state between steps except in the
 * context it returns.
 */
public interface Subtask {

    String getName();

    /**
     * Seconds one attempt may take; 0 or less means no limit.
     */
    int getDefaultTimeout();

    Context run(Context context);

    /**
     * Undoes what run did; called with the context marked as a rollback (see
     * {@code ContextUtils.isRollback}).
     */
    Context rollback(Context context);

    /**
     * Asks a running attempt to stop; called by the engine when the attempt times out.
     */
    void cancel();

    /**
     * A subtask that cannot be undone: rollback stops at it, leaving it and the subtasks before it as
     * they are.
     */
    default boolean prohibitRollback() {
        return false;
    }

    /**
     * A later attempt after a failure, given the context the failed attempt left.
     */
    default Context retry(Context context) {
        return run(context);
    }

    /**
     * How many times a failed attempt is tried again before the subtask fails.
     */
    default int getRetryCount() {
        return 0;
    }

    /**
     * A subtask that must not be skipped. The engine skips none, so this only informs.
     */
    default boolean prohibitSkip() {
        return false;
    }

    /**
     * When true, the task holds before this subtask until it is resumed.
     */
    default boolean paused() {
        return false;
    }

    /**
     * When true, a failure of this subtask is recorded and the task goes on.
     */
    default boolean disregardable() {
        return false;
    }

    default int getTimeout() {
        return getDefaultTimeout();
    }
}

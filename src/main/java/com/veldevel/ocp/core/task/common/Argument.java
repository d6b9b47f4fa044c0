package com.veldevel.ocp.core.task.common;

/**
 * The input a task is started with: a {@link Context} as it stands before any subtask ran.
 */
public class Argument extends Context {

    public Argument() {
    }

    public Argument(Context context) {
        super(context);
    }

    /**
     * False when the value is absent or anything but "true" (any case).
     */
    public boolean getBoolean(ContextKey key) {
        return Boolean.parseBoolean(get(key));
    }
}

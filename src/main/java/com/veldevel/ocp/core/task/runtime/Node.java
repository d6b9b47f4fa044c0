package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.SplitMethod;

import lombok.Getter;

/**
 * A subtask in a template. With a split key it runs once per element of the context list under
 * that key; a node that is not included is left out of the task.
 */
@Getter
public class Node {
    private final Subtask subtask;
    private final String splitKey;
    private final SplitMethod splitMethod;
    private final boolean include;

    public Node(Subtask subtask) {
        this(subtask, null, SplitMethod.PARALLEL, true);
    }

    Node(Subtask subtask, String splitKey, SplitMethod splitMethod, boolean include) {
        this.subtask = subtask;
        this.splitKey = splitKey;
        this.splitMethod = splitMethod;
        this.include = include;
    }
}

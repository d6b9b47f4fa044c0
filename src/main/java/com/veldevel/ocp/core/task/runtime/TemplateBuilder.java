/*
 * Assembles a Template by appending Nodes in call order. Every overload ends in addNode, and build
 * hands the list to Template, which copies it, so nodes added after build do not change a template
 * already built.
 */
package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SplitMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Template}: nodes in the order they are added.
 */
public class TemplateBuilder {
    private String name;
    private final List<Node> nodes = new ArrayList<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder addNode(Node node) {
        nodes.add(node);
        return this;
    }

    public TemplateBuilder addNode(Subtask subtask) {
        return addNode(new Node(subtask));
    }

    /**
     * Same as addNode(Subtask): a plain node with no split key, the parallel split method, and
     * included.
     */
    public TemplateBuilder andThen(Subtask subtask) {
        return addNode(new Node(subtask));
    }

    /**
     * Runs the subtask once per element of the list under the key, all at once.
     */
    public TemplateBuilder andThen(Subtask subtask, String splitKey) {
        return andThen(subtask, splitKey, true);
    }

    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey) {
        // The key is dereferenced here, so a null ContextKey fails at once with a
        // NullPointerException.
        return andThen(subtask, splitKey.getValue(), true);
    }

    /**
     * Adds the subtask only when include is true.
     */
    public TemplateBuilder andThen(Subtask subtask, boolean include) {
        // The cast picks the String overload, because a bare null would be ambiguous between the
        // String and ContextKey versions.
        return andThen(subtask, (String) null, include);
    }

    public TemplateBuilder andThen(Subtask subtask, String splitKey, boolean include) {
        return addNode(new Node(subtask, splitKey, SplitMethod.PARALLEL, include));
    }

    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey, boolean include) {
        return andThen(subtask, splitKey.getValue(), include);
    }

    public TemplateBuilder andThen(Subtask subtask, ContextKey splitKey, SplitMethod splitMethod) {
        return addNode(new Node(subtask, splitKey.getValue(), splitMethod, true));
    }

    /**
     * The name stays null if name() was never called.
     */
    public Template build() {
        return new Template(name, nodes);
    }
}

package com.veldevel.ocp.core.task.runtime;

import java.util.List;

import lombok.Getter;

/**
 * A task's name and its nodes, run in order. Built by {@link TemplateBuilder}.
 */
@Getter
public class Template {
    private final String name;
    private final List<Node> nodes;

    Template(String name, List<Node> nodes) {
        this.name = name;
        this.nodes = List.copyOf(nodes);
    }
}

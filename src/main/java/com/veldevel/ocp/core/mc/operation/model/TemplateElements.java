/*
 * Converts a runtime Template into a list of class-name elements and back again. fromTemplate
 * keeps only the included nodes, in order, and records each subtask's class name, split key and
 * split method. toTemplate rebuilds a Template by creating each subtask reflectively and chaining
 * them with TemplateBuilder.andThen in list order. Subtask objects are not carried across, only
 * their class names, so each class must have an accessible no-arg constructor.
 */
package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A template in a form that can be sent to another instance.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateElements {
    private String name;
    /**
     * The list order is the run order, because toTemplate chains the elements in this order.
     */
    private List<TemplateElement> elements;

    /**
     * The included nodes of the template, in order; elements may be added to the result.
     */
    public static TemplateElements fromTemplate(String name, Template template) {
        // Nodes that are not included are dropped. The result goes into an ArrayList so that
        // callers can append elements.
        List<TemplateElement> elements = template.getNodes().stream()
                .filter(Node::isInclude)
                .map(node -> TemplateElement.builder()
                        .taskClassName(node.getSubtask().getClass().getName())
                        .splitKey(node.getSplitKey())
                        .splitMethod(node.getSplitMethod())
                        .build())
                .collect(Collectors.toCollection(ArrayList::new));
        return new TemplateElements(name, elements);
    }

    /**
     * The template to run: each subtask created from its class name.
     */
    public Template toTemplate() {
        TemplateBuilder builder = new TemplateBuilder().name(name);
        for (TemplateElement element : elements) {
            Subtask subtask = newSubtask(element.getTaskClassName());
            // The case is chosen by the raw split key and by whether it resolves to a ContextKey:
            // no key gives a plain step, a key that resolves to null is passed as a string, and a
            // resolved key is passed with the split method.
            ContextKey splitKey = ContextKey.fromValue(element.getSplitKey());
            if (element.getSplitKey() == null) {
                builder.andThen(subtask);
            } else if (splitKey == null) {
                // The overload that takes the string key takes no split method.
                builder.andThen(subtask, element.getSplitKey());
            } else {
                builder.andThen(subtask, splitKey, element.getSplitMethod());
            }
        }
        return builder.build();
    }

    private static Subtask newSubtask(String className) {
        try {
            // A class that is not a Subtask throws ClassCastException, which is not caught below
            // and propagates unchanged.
            return (Subtask) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            // Each reflective failure is wrapped with the class name, and the cause is kept.
            throw new IllegalArgumentException("cannot create subtask " + className, e);
        }
    }
}

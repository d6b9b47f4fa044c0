/*
 * Turns an object into tag queries by running it through an ordered list of rules, producing one
 * query for each rule that matches. Each query starts from the rule's task names, and the rule
 * then fills in the object-specific fields.
 */
package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.Validate;

public abstract class RuleBasedTaskQueryMapper<T> implements TaskQueryMapper<T> {

    private final List<TaskQueryMapRule<T>> rules;

    protected RuleBasedTaskQueryMapper(List<TaskQueryMapRule<T>> rules) {
        this.rules = rules;
    }

    @Override
    public List<TaskInstanceTagQueryParam> apply(T object) {
        // A null object makes Validate.notNull throw a NullPointerException before any rule runs.
        Validate.notNull(object);
        return rules
                .stream()
                .filter(rule -> rule.matches(object))
                .map(rule -> {
                    TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder builder =
                            TaskInstanceTagQueryParam.builder();
                    // The task names are set before buildParam, so a rule that sets taskNameList
                    // itself overrides them.
                    builder.taskNameList(rule.getTaskNameList());
                    rule.buildParam(builder, object);
                    return builder.build();
                }).collect(Collectors.toList());
    }

    /**
     * matches decides whether a rule applies to the object, and buildParam adds that object's
     * fields to the builder.
     */
    public interface TaskQueryMapRule<T> {

        boolean matches(T t);

        List<String> getTaskNameList();

        void buildParam(TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder clusterQueryParamBuilder, T t);
    }
}

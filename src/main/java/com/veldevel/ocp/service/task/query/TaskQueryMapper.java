/*
 * A function from an object to the tag queries used to find its tasks.
 */
package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

import java.util.List;
import java.util.function.Function;

@FunctionalInterface
public interface TaskQueryMapper<T> extends Function<T, List<TaskInstanceTagQueryParam>> {

}

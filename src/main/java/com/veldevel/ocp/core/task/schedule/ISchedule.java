package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.common.Argument;

/**
 * A system schedule: when {@link #ready()}, its template is run with {@link #getArgument()}.
 */
public interface ISchedule extends ScheduleTemplateFactory {

    default Argument getArgument() {
        return new Argument();
    }

    default boolean ready() {
        return true;
    }
}

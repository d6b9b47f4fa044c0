package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.task.runtime.Template;

/**
 * Gives the template a schedule runs each time it fires.
 */
public interface ScheduleTemplateFactory {

    Template getTemplate();

    /**
     * Whether at most one task of this template may run at a time.
     */
    boolean isSingleton();
}

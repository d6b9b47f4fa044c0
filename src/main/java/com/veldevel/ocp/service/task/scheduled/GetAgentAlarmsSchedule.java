/*
 * Registers a schedule whose template chains one new GetAgentAlarmsTask through andThen instead of
 * an explicit Node, and reports true from isSingleton.
 */
package com.veldevel.ocp.service.task.scheduled;

import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ISchedule;
import com.veldevel.ocp.service.task.business.host.GetAgentAlarmsTask;

import org.springframework.stereotype.Component;

@Component("GetAgentAlarmsSchedule")
public class GetAgentAlarmsSchedule implements ISchedule {

    @Override
    public Template getTemplate() {
        // Each call builds a separate template and task instance.
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name("Get agent alarms")
            .andThen(new GetAgentAlarmsTask())
            .build();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}

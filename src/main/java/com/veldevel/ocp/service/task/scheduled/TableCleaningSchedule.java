/*
 * Supplies the schedule template for cleaning table records: a single node running a
 * TableCleaningTask. It is registered as a Spring component under the bean name
 * "TableCleaningSchedule".
 */
package com.veldevel.ocp.service.task.scheduled;

import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ScheduleTemplateFactory;
import com.veldevel.ocp.service.dataclean.TableCleaningTask;

import org.springframework.stereotype.Component;

@Component("TableCleaningSchedule")
public class TableCleaningSchedule implements ScheduleTemplateFactory {

    @Override
    public Template getTemplate() {

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Each call builds a new template with a new task instance.
        return templateBuilder.name("Clean table records")
                .addNode(new Node(new TableCleaningTask()))
                .build();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}

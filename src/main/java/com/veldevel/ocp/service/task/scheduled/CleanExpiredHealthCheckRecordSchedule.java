/*
 * Registers a schedule whose template has a single node wrapping a new
 * CleanExpiredHealthCheckRecordTask. It needs no bean lookups and no argument, and it reports true
 * from isSingleton.
 */
package com.veldevel.ocp.service.task.scheduled;

import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ISchedule;
import com.veldevel.ocp.service.ob.healthcheck.task.CleanExpiredHealthCheckRecordTask;

import org.springframework.stereotype.Component;

@Component("CleanExpiredHealthCheckRecordSchedule")
public class CleanExpiredHealthCheckRecordSchedule implements ISchedule {

    @Override
    public Template getTemplate() {
        // A new builder and a new task are made on each call, so templates never share a task
        // object.
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name("Clean expired health check record")
            .addNode(new Node(new CleanExpiredHealthCheckRecordTask()))
            .build();
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

}

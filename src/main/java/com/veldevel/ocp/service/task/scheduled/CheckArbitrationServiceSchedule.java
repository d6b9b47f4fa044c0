/*
 * Registers a schedule whose template has one node that wraps the task returned by
 * ObopsTasks.checkAllArbitrationServiceTask(). It is the only schedule here that reports false
 * from isSingleton.
 */
package com.veldevel.ocp.service.task.scheduled;

import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ISchedule;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.ObopsTasks;

import org.springframework.stereotype.Component;

@Component("CheckArbitrationServiceSchedule")
public class CheckArbitrationServiceSchedule implements ISchedule {

    @Override
    public Template getTemplate() {
        // The ObopsTasks bean is looked up on every getTemplate call instead of being held in a
        // field.
        ObopsTasks obopsTasks = BeanUtils.getBean(ObopsTasks.class);
        TemplateBuilder templateBuilder = new TemplateBuilder();
        return templateBuilder.name("Check all arbitration service")
            .addNode(new Node(obopsTasks.checkAllArbitrationServiceTask()))
            .build();
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

}

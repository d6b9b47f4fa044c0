/*
 * Submits a manual task tagged with a host and checks that TaskTagService finds that tag by host
 * id. The host id comes from the nanosecond clock, so the metadb has no such host, and the
 * returned tag is expected to be flagged deleted rather than dropped.
 */
package com.veldevel.ocp.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.task.business.StartNode;
import com.veldevel.ocp.service.task.model.TaskInstanceTag;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;

@SpringBootTest
class TaskTagServiceTest {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private TaskTagService taskTagService;

    @Test
    void tagsOfASubmittedTaskAreSavedAndFound() {
        // A clock-derived id gives a host id that no metadb host or earlier run is expected to
        // use.
        long hostId = System.nanoTime();
        TaskInstance task = taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("tagged").andThen(new StartNode()).build(), new Context(),
                List.of(TaskTag.builder().objectType(TaskObjectType.HOST).objectId(hostId).build()));

        List<TaskInstanceTag> tags = taskTagService.findTaskTags(TaskInstanceTagQueryParam.builder().hostId(hostId).build());
        // The id is unique to this run, so exactly one tag must match, and it points at the task
        // just submitted.
        assertEquals(1, tags.size());
        assertEquals(task.getId(), tags.get(0).getTaskId());
        // no such host in the metadb: the tag is kept and marked deleted
        assertTrue(tags.get(0).getDeleted());
    }
}

/*
 * Runs task templates through TaskInstanceManager, polls each task with TaskWait until it ends and
 * then checks its status, its subtasks and what RecordElement copies wrote to SEEN. The tests
 * cover split nodes that run once per list element, rollback of a failed task that stops at a
 * prohibit-rollback node, and a task that waits for another task's success. SEEN is static and
 * never cleared, so each entry starts with the task id, which lets one test's entries never be
 * mistaken for another's.
 */
package com.veldevel.ocp.core.task.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SplitMethod;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.business.ProhibitRollbackNode;
import com.veldevel.ocp.service.task.business.StartNode;
import com.veldevel.ocp.service.task.business.WaitDagSuccessTask;
import com.veldevel.ocp.service.task.business.WaitNode;

@SpringBootTest
class TaskEngineTest {

    /**
     * The set is concurrent because RecordElement adds to it from the engine's own threads while
     * the test thread reads it.
     */
    static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Test
    void splitNodesRunOncePerElementAndTheTaskSucceeds() {
        Context context = new Context();
        // The three host ids and two IDC ids are the lists that the two split nodes below are
        // spread over.
        context.putList(ContextKey.ADD_HOST_IDS, List.of("11", "12", "13"));
        context.putList(ContextKey.ADD_IDC_IDS, List.of("21", "22"));
        // The first RecordElement is split over the host ids, the second over the IDC ids in
        // SERIAL mode, and FailingSubtask is added with false.
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("split")
                .andThen(new StartNode())
                .andThen(new RecordElement(), ContextKey.ADD_HOST_IDS)
                .andThen(new RecordElement(), ContextKey.ADD_IDC_IDS, SplitMethod.SERIAL)
                .andThen(new FailingSubtask(), false)
                .andThen(new WaitNode())
                .build(), context);

        TaskInstance done = waitForEnd(task.getId());
        // The task succeeds although FailingSubtask always throws, so the node added with false
        // does not fail the task.
        assertEquals(TaskState.SUCCESSFUL, done.getStatus());
        assertEquals(7, done.getSubtasks().size());
        // Every element shows up under this task's id, so each split copy saw its own element.
        for (String element : List.of("11", "12", "13", "21", "22")) {
            assertTrue(SEEN.contains(task.getId() + ":" + element), element);
        }
    }

    @Test
    void aFailedSubtaskRollsBackWhatRanUpToAProhibitedNode() {
        // A RecordElement sits on each side of a ProhibitRollbackNode, before a subtask that
        // always fails.
        TaskInstance task = taskInstanceManager.submitManualTask(new TemplateBuilder().name("fail")
                .andThen(new RecordElement())
                .andThen(new ProhibitRollbackNode())
                .andThen(new RecordElement())
                .andThen(new FailingSubtask())
                .build(), new Context());

        TaskInstance done = waitForEnd(task.getId());
        assertEquals(TaskState.FAILED, done.getStatus());
        assertTrue(SEEN.contains(task.getId() + ":rollback"));
        // Only the subtask at index 2 carries ROLLBACK while indices 0 and 1 do not, so rollback
        // does not reach back across the prohibit node.
        assertEquals(SubtaskOperation.ROLLBACK, done.getSubtasks().get(2).getOperation());
        assertFalse(SubtaskOperation.ROLLBACK == done.getSubtasks().get(1).getOperation());
        assertFalse(SubtaskOperation.ROLLBACK == done.getSubtasks().get(0).getOperation());
    }

    @Test
    void waitDagSuccessWaitsForAnotherTask() {
        TaskInstance first = taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("first").andThen(new StartNode()).build(), new Context());
        // The first task must already be SUCCESSFUL when the waiting task is submitted.
        assertEquals(TaskState.SUCCESSFUL, waitForEnd(first.getId()).getStatus());

        Context context = new Context();
        // WAIT_TASK_INSTANCE_ID tells WaitDagSuccessTask which task to wait for, here one that has
        // already succeeded.
        context.put(ContextKey.WAIT_TASK_INSTANCE_ID, first.getId());
        TaskInstance waiting = taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("wait").andThen(new WaitDagSuccessTask()).build(), context);
        assertEquals(TaskState.SUCCESSFUL, waitForEnd(waiting.getId()).getStatus());
    }

    private TaskInstance waitForEnd(long taskId) {
        return TaskWait.waitForEnd(taskInstanceManager, taskId);
    }

    /** Records the element its split copy sees, or "rollback" when it is rolled back. */
    public static class RecordElement implements Subtask {

        @Override
        public String getName() {
            return "Record element";
        }

        @Override
        public int getDefaultTimeout() {
            return 60;
        }

        @Override
        public Context run(Context context) {
            // A split copy finds its own element through the key named by SUB_TASK_SPLITTER; an
            // unsplit node records "single".
            String element = context.isParallel()
                    ? context.getParallelValue(context.get(ContextKey.SUB_TASK_SPLITTER)) : "single";
            // Entries start with DAG_ID, which the tests match against the task id they got back
            // from the submission.
            SEEN.add(ContextUtils.getContextValue(context, ContextKey.DAG_ID) + ":" + element);
            return context;
        }

        @Override
        public Context rollback(Context context) {
            // The rollback is recorded as "<dag id>:rollback", which the failure test looks for.
            SEEN.add(ContextUtils.getContextValue(context, ContextKey.DAG_ID) + ":rollback");
            return context;
        }

        @Override
        public void cancel() {}
    }
}

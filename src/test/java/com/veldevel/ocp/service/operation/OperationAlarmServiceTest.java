/*
 * Runs tasks on the engine with a host context and checks the rows they add to ocp_alarm. A
 * failing task raises one host_operation alarm with host and result labels. A task whose context
 * asks for no alarm raises none. statusCheckFailed raises a cluster status-check alarm. Rows are
 * found by matching text in the JSON labels column, and the test's rows are deleted at the end.
 */
package com.veldevel.ocp.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.FailingSubtask;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;
import com.veldevel.ocp.service.task.business.StartNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class OperationAlarmServiceTest {

    @Autowired
    private OperationAlarmService operationAlarmService;
    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void endedTasksAndFailedChecksRaiseTheirAlarms() {
        // The failing subtask is expected to yield the task result "task execute failed, tips:host
        // not found".
        long taskId = ended(hostTask(false), new FailingSubtask());
        // a task that asks for no alarm raises none
        long quietId = ended(hostTask(true), new StartNode());
        // The match includes the quotes around the id, so task 12 does not match a label holding
        // 123.
        assertEquals(List.of(), alarmsWith("\"task_id\":\"" + quietId + "\""));

        List<Map<String, Object>> alarms = alarmsWith("\"task_id\":\"" + taskId + "\"");
        assertEquals(1, alarms.size());
        assertEquals("host_operation", alarms.get(0).get("alarm_type"));
        // Labels are stored as a JSON string and parsed into a map for the checks.
        Map<?, ?> labels = JsonUtils.fromJson((String) alarms.get(0).get("labels"), Map.class);
        assertEquals("10.0.0.9", labels.get("svr_ip"));
        assertEquals("FAILED", labels.get("operation_result"));
        assertEquals("task execute failed, tips:host not found", labels.get("task_result"));

        CreateAlarmParams params = new CreateAlarmParams();
        // The cluster name is built from the task id, so this alarm can be found and deleted on
        // its own.
        params.setClusterName("check-" + taskId);
        params.setObClusterId(taskId);
        params.setCheckItem("cluster connection");
        params.setFailedReason("timeout");
        operationAlarmService.statusCheckFailed(params);
        assertEquals("ob_cluster_status_check_failed",
                alarmsWith("\"ob_cluster_name\":\"check-" + taskId + "\"").get(0).get("alarm_type"));

        // The delete is not in a finally block, so a failed assertion above leaves the rows in the
        // table.
        metaJdbcTemplate.update("DELETE FROM ocp_alarm WHERE labels LIKE ? OR labels LIKE ?",
                "%\"task_id\":\"" + taskId + "\"%", "%\"ob_cluster_name\":\"check-" + taskId + "\"%");
    }

    /** The id of a task of the template run to its end by the engine. */
    private long ended(Context context, Subtask subtask) {
        TaskInstance task = taskInstanceManager.submitManualTask(
                new TemplateBuilder().name("restart host").andThen(subtask).build(), context);
        return TaskWait.waitForEnd(taskInstanceManager, task.getId()).getId();
    }

    private static Context hostTask(boolean noAlarm) {
        Context context = new Context();
        // A negative number string that changes per call; for example, nanoTime 5_123_456_789_012
        // gives "-456789012".
        context.put(ContextKey.HOST_ID, "-" + System.nanoTime() % 1_000_000_000L);
        context.put(ContextKey.HOST_IP, "10.0.0.9");
        if (noAlarm) {
            context.put(ContextKey.NO_ALARM, "true");
        }
        return context;
    }

    /**
     * The label is wrapped in % for LIKE, and each underscore in it, as in task_id, matches any
     * single character.
     */
    private List<Map<String, Object>> alarmsWith(String label) {
        return metaJdbcTemplate.queryForList("SELECT alarm_type, labels FROM ocp_alarm WHERE labels LIKE ?",
                "%" + label + "%");
    }
}

package com.veldevel.ocp.service.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;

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
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void endedTasksAndFailedChecksRaiseTheirAlarms() {
        long taskId = System.nanoTime() % 1_000_000_000L;
        TaskInstanceOverview task = hostTask(taskId, TaskState.FAILED);
        operationAlarmService.infoAfterTaskTerminate(task);
        // a task that asks for no alarm raises none
        TaskInstanceOverview quiet = hostTask(taskId, TaskState.SUCCESSFUL);
        quiet.getContext().put(ContextKey.NO_ALARM, "true");
        operationAlarmService.infoAfterTaskTerminate(quiet);

        List<Map<String, Object>> alarms = alarmsWith("\"task_id\":\"" + taskId + "\"");
        assertEquals(1, alarms.size());
        assertEquals("host_operation", alarms.get(0).get("alarm_type"));
        Map<?, ?> labels = JsonUtils.fromJson((String) alarms.get(0).get("labels"), Map.class);
        assertEquals("10.0.0.9", labels.get("svr_ip"));
        assertEquals("FAILED", labels.get("operation_result"));
        assertEquals("task execute failed, tips:host not found", labels.get("task_result"));

        CreateAlarmParams params = new CreateAlarmParams();
        params.setClusterName("check-" + taskId);
        params.setObClusterId(taskId);
        params.setCheckItem("cluster connection");
        params.setFailedReason("timeout");
        operationAlarmService.statusCheckFailed(params);
        assertEquals("ob_cluster_status_check_failed",
                alarmsWith("\"ob_cluster_name\":\"check-" + taskId + "\"").get(0).get("alarm_type"));

        metaJdbcTemplate.update("DELETE FROM ocp_alarm WHERE labels LIKE ? OR labels LIKE ?",
                "%\"task_id\":\"" + taskId + "\"%", "%\"ob_cluster_name\":\"check-" + taskId + "\"%");
    }

    private static TaskInstanceOverview hostTask(long taskId, TaskState state) {
        Context context = new Context();
        context.put(ContextKey.HOST_ID, "-" + taskId);
        context.put(ContextKey.HOST_IP, "10.0.0.9");
        TaskInstanceOverview task = new TaskInstanceOverview();
        task.setId(taskId);
        task.setName("restart host");
        task.setCreator("admin");
        task.setState(state);
        task.setOperation(TaskOperation.EXECUTE);
        task.setContext(context);
        return task;
    }

    private List<Map<String, Object>> alarmsWith(String label) {
        return metaJdbcTemplate.queryForList("SELECT alarm_type, labels FROM ocp_alarm WHERE labels LIKE ?",
                "%" + label + "%");
    }
}

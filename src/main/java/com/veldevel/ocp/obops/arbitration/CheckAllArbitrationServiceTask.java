/*
 * Runs as a scheduled subtask that gets its collaborators from the Spring context through
 * BeanUtils on every run, as it is built with new in ObopsTasks rather than injected. run walks
 * every arbitration service row, skips those it cannot or need not probe, checks the process on
 * the host and publishes one minute-level sample per service. It keeps no state between runs, so
 * cancel and rollback have nothing to undo.
 */
package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Checks that the process of each RUNNING arbitration service is up on its host and publishes
 * ob_arbitration_service_status: 1 up, 0 down. A service whose host cannot be asked is down.
 */
@Slf4j
public class CheckAllArbitrationServiceTask implements Subtask {

    public static final String METRIC_NAME = "ob_arbitration_service_status";
    private static final String PROCESS_NAME = "observer";

    @Override
    public String getName() {
        return "Check all arbitration service";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        HostOperationService hostOperationService = BeanUtils.getBean(HostOperationService.class);
        OcpMetricPublishService publishService = BeanUtils.getBean(OcpMetricPublishService.class);
        // Epoch seconds, read once before the loop, so all samples of one run share the same
        // timestamp; MetricLine keeps time in seconds, hence the division by 1000.
        long now = System.currentTimeMillis() / 1000;
        for (ArbitrationServiceEntity service : BeanUtils.getBean(ArbitrationServiceRepository.class).findAll()) {
            // A service that is not RUNNING, or has no host to probe, gets no sample at all rather
            // than a 0.
            if (service.getStatus() != ArbitrationServiceStatus.RUNNING || service.getHost() == null) {
                continue;
            }
            boolean up;
            try {
                up = hostOperationService.processExists(service.getHost().getId(), PROCESS_NAME, service.getSvrPort());
            } catch (Exception e) {
                log.warn("Check arbitration service {} failed: {}", service.getServiceName(), e.getMessage());
                up = false;
            }
            // A fresh label map for each service; the port is stored as text, so port 2882 becomes
            // the label value "2882".
            Map<String, String> labels = new HashMap<>();
            labels.put("app", "OB");
            labels.put("arbitration_service", service.getServiceName());
            labels.put("svr_ip", service.getSvrIp());
            labels.put("svr_port", String.valueOf(service.getSvrPort()));
            publishService.publishMinute(new MetricLine(new Metric(METRIC_NAME, labels), up ? 1.0 : 0.0, now));
        }
        // The context passes through unchanged, since the task produces nothing for later
        // subtasks.
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}

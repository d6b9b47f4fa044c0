/*
 * Pushes one decrypted agent config item to a batch of hosts and then waits. The host ids come
 * from this subtask's parallel context value, and the encrypted config and its key come from the
 * shared context. Each host in turn gets the same single config item. After the whole batch is
 * refreshed, the task sleeps for the configured number of seconds before returning. Rollback and
 * cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.CryptoUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RefreshAgentMetricOnlyConfigBatchTask implements Subtask {
    @Override
    public String getName() {
        return "Refresh Ocp Agent Metric Only Config Batch Task";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context c) {
        log.info("[RefreshAgentMetricOnlyConfigBatchTask] begin!");

        HostAgentService hostAgentService = Beans.hostAgentService();

        String batchStr = c.getParallelValue(ContextKey.HOST_ID_BATCHS.getValue());
        // Each parallel instance gets its own comma-separated batch of host ids; a blank batch
        // fails the subtask with an illegal-argument error.
        ExceptionUtils.require(StringUtils.isNotBlank(batchStr), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "host_id_batches");

        // Entries are trimmed and empty ones dropped, so " 1, 2,,3 " yields [1, 2, 3]; a
        // non-numeric entry throws NumberFormatException and fails the subtask.
        List<Long> hostIds = Arrays.stream(batchStr.split(","))
            .map(String::trim)
            .filter(s -> !s.isEmpty())
            .map(Long::parseLong)
            .toList();

        String onlyConfigStr = c.get(ContextKey.AGENT_METRIC_ONLY_CONFIG.getValue());
        String secretKey = c.get(ContextKey.AGENT_METRIC_ONLY_CONFIG_SECRET.getValue());

        ExceptionUtils.require(StringUtils.isNotBlank(onlyConfigStr),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "onlyConfigStr");

        ExceptionUtils.require(StringUtils.isNotBlank(secretKey),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "secretKey");


        // Decrypted once and reused for every host in the batch.
        String onlyConfig = CryptoUtils.decryptToString(onlyConfigStr, secretKey);

        List<ConfigItem> configItems = new ArrayList<>();
        configItems.add(new ConfigItem("agent.http.basic.auth.metricOnly.config", onlyConfig));

        // Hosts are refreshed one after another, so an exception from one host ends the loop and
        // later hosts in the batch are not refreshed.
        for (Long hostId : hostIds) {
            hostAgentService.refreshHostAgentConfig(hostId, configItems);
        }

        log.info("[RefreshAgentMetricOnlyConfigBatchTask] batch done, hostCount={}", hostIds.size());

        // The wait length comes from AGENT_METRIC_ONLY_CONFIG_SLEEP. An interrupt ends the wait
        // early and stays set on the thread.
        try {
            long sleepSeconds = c.getLong(ContextKey.AGENT_METRIC_ONLY_CONFIG_SLEEP);
            // A zero or negative value returns at once without sleeping.
            TimeUnit.SECONDS.sleep(sleepSeconds);
        } catch (InterruptedException e) {
            log.warn("[RefreshAgentMetricOnlyConfigBatchTask] sleep interrupted", e);
            Thread.currentThread().interrupt();
        }

        log.info("[RefreshAgentMetricOnlyConfigBatchTask] end");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
}

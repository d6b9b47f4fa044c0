/*
 * Starts a collection for an alarm on a host. It looks up the collector source tied to the
 * context's trigger event name. When that source is enabled, it registers a collection built from
 * the source's scenario and trigger type, the host id, the alarm id and the whole context string
 * map. Failures during lookup or creation are logged and not rethrown, so run still returns the
 * context.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.collector.base.Collection;
import com.veldevel.ocp.collector.base.CollectorService;
import com.veldevel.ocp.collector.base.CollectorSourceConfig;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.selfcure.common.Params;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CollectAlarmSnapshotTask implements Subtask {

    @Override
    public String getName() {
        return "Collect alarm snapshot";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {
        // nothing
    }

    @Override
    public Context run(Context c) {

        triggerCollection(c);
        return c;
    }

    void triggerCollection(Context c) {
        String triggerEventName = c.get("triggerEventName");
        // The alarm id is parsed outside the try block. A missing or non-numeric alarmId is
        // therefore thrown from run instead of being logged like the errors below.
        Long alarmId = Long.parseLong(c.get("alarmId"));
        long hostId = ContextUtils.getHostId(c);
        try {
            CollectorService collectorService = BeanUtils.getBean(CollectorService.class);
            CollectorSourceConfig collectorSourceConfig =
                    collectorService.getSourceByTriggerEventName(triggerEventName);
            if (collectorSourceConfig.getEnabled()) {
                // Every string entry of the context is passed to the collection as its parameters.
                Params params = new Params(c.getStringMap());
                Collection collection = new Collection(collectorSourceConfig.getScenarioId(),
                        600L, "host", hostId,
                        collectorSourceConfig.getTriggerType(), triggerEventName,
                        alarmId, params);
                collection.setScenarioName(collectorSourceConfig.getScenarioName());
                collectorService.createCollection(collection);
            }
        } catch (Exception e) {
            log.error("Create collection failed.", e);
        }
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}

/*
 * Resets a host's agent settings for one service type by writing a fixed list of keys with
 * placeholder values through HostAgentConfigManager in a single configAgent call. Run first
 * returns early for hosts listed under SKIP_OPERATION_HOST_IDS. It then requires a non-empty
 * SERVICE_TYPE and picks that type's list from CONFIG_MAP. Rollback applies the same skip check
 * and then asks the manager to refresh the host's whole agent configuration; it neither needs
 * SERVICE_TYPE nor re-writes individual keys.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class ClearAgentConfigTask implements Subtask {

    /**
     * Placeholder values written in place of cleared settings: text settings get BLANK, numeric
     * ids and ports get ZERO, and the single mode flag gets FALSE.
     */
    private static final String BLANK = "";
    private static final String ZERO = "0";
    private static final String FALSE = "false";

    /**
     * Per-service-type lists of keys to reset, covering OB_CLUSTER, BINLOG_SERVICE, OB_PROXY and
     * LOG_SERVICE. For example, BINLOG_SERVICE sends two items: the cluster name set to "" and the
     * cluster id set to "0". Any other service type gets null from get, which clearAgentConfig
     * treats as nothing to clear. The map is immutable, but the lists from Arrays.asList are only
     * fixed-size, so their slots can still be replaced.
     */
    private static final ImmutableMap<HostServiceType, List<ConfigItem>> CONFIG_MAP = ImmutableMap.of(
        HostServiceType.OB_CLUSTER, Arrays.asList(
            new ConfigItem("monagent.ob.monitor.password", BLANK),
            new ConfigItem("monagent.ob.cluster.name", BLANK),
            new ConfigItem("monagent.ob.cluster.id", ZERO),
            new ConfigItem("monagent.ob.zone.name", BLANK),
            new ConfigItem("monagent.ob.sql.port", ZERO),
            new ConfigItem("monagent.ob.rpc.port", ZERO),
            new ConfigItem("monagent.ob.is.ss.mode", FALSE),
            new ConfigItem("ob.log.path", BLANK),
            new ConfigItem("ob.data.path", BLANK),
            new ConfigItem("ob.install.path", BLANK),
            new ConfigItem("ob.run.path", BLANK),
            new ConfigItem("ob.logtailer.log.filter.rules.json.content", BLANK),
            new ConfigItem("ob.sync.status", BLANK),
            new ConfigItem("ob.run.user", BLANK),
            new ConfigItem("monagent.sql.audit.collect.tenant.id.list", BLANK),
            new ConfigItem("monagent.sql.audit.exclude.tenant.id.list", BLANK),
            new ConfigItem("monagent.metricstore.write.endpoint", BLANK),
            new ConfigItem("monagent.metricstore.write.project.name", BLANK),
            new ConfigItem("monagent.ob.logstore.write.store.name", BLANK),
            new ConfigItem("monagent.ob.metricstore.write.accessKey", BLANK),
            new ConfigItem("monagent.ob.metricstore.write.accessSecret", BLANK),
            new ConfigItem("monagent.sql.audit.es.addresses", BLANK),
            new ConfigItem("monagent.sql.audit.es.username", BLANK),
            new ConfigItem("monagent.sql.audit.es.password", BLANK),
            new ConfigItem("monagent.sql.audit.es.index.name", BLANK),
            new ConfigItem("monagent.audit.output.type", BLANK),
            new ConfigItem("es.client.addresses", BLANK),
            new ConfigItem("es.client.auth.username", BLANK),
            new ConfigItem("es.client.auth.password", BLANK)
        ),
        HostServiceType.BINLOG_SERVICE, Arrays.asList(
            new ConfigItem("monagent.binlog.cluster.name", BLANK),
            new ConfigItem("monagent.binlog.cluster.id", ZERO)
        ),
        HostServiceType.OB_PROXY, Arrays.asList(
            new ConfigItem("monagent.obproxy.cluster.id", ZERO),
            new ConfigItem("monagent.obproxy.cluster.name", BLANK),
            new ConfigItem("monagent.obproxy.cluster.work.mode", BLANK),
            new ConfigItem("monagent.obproxy.sql.port", ZERO),
            new ConfigItem("obproxy.run.path", BLANK),
            new ConfigItem("monagent.obproxy.exporter.port", ZERO),
            new ConfigItem("obproxy.install.path", BLANK),
            new ConfigItem("obproxy.run.user", BLANK)
        ),
        HostServiceType.LOG_SERVICE, Arrays.asList(
            new ConfigItem("monagent.logservice.cluster.name", BLANK),
            new ConfigItem("monagent.logservice.cluster.id", ZERO),
            new ConfigItem("monagent.logservice.zone.name", BLANK),
            new ConfigItem("monagent.logservice.exporter.port", ZERO),
            new ConfigItem("logservice.run.path", BLANK),
            new ConfigItem("logservice.install.path", BLANK),
            new ConfigItem("logservice.run.user", BLANK),
            new ConfigItem("logservice.inner.cluster.id", ZERO),
            new ConfigItem("logservice.svr.ip", BLANK),
            new ConfigItem("logservice.svr.port", ZERO)
        )
    );

    @Override
    public String getName() {
        return "Clear ocp agent configs";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(ctx, ContextKey.SKIP_OPERATION_HOST_IDS);
        // The skip check comes before SERVICE_TYPE is validated, so a skipped host succeeds even
        // when the context has no service type.
        if (skipOperationHostIds.contains(hostId)) {
            log.info("clear ocp agent configs skipped, skip host operation");
            return ctx;
        }

        String serviceTypeStr = ContextUtils.getContextValue(ctx, ContextKey.SERVICE_TYPE);
        // Rejects a null or empty SERVICE_TYPE with COMMON_ILLEGAL_ARGUMENT. A non-empty name that
        // matches no enum constant still fails in valueOf with IllegalArgumentException.
        ExceptionUtils.require(StringUtils.isNotEmpty(serviceTypeStr), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
            "serviceType");
        HostServiceType serviceType = HostServiceType.valueOf(serviceTypeStr);
        // A valid type with no entry in CONFIG_MAP passes null here and the task finishes without
        // touching the agent.
        clearAgentConfig(hostId, CONFIG_MAP.get(serviceType));
        return ctx;
    }

    /**
     * CollectionUtils.isEmpty is true for both null and an empty list, so either returns before
     * the config manager is fetched. Otherwise every item is sent in one configAgent call, not key
     * by key.
     */
    private void clearAgentConfig(Long hostId, List<ConfigItem> defaultConfigs) {
        if (CollectionUtils.isEmpty(defaultConfigs)) {
            return;
        }
        log.info("Clear host {} configs:{}", hostId, defaultConfigs);
        HostAgentConfigManager hostAgentConfigManager = Beans.hostAgentConfigManager();
        hostAgentConfigManager.configAgent(hostId, defaultConfigs);
        log.info("Clear host {} configs success", hostId);
    }

    @Override
    public Context rollback(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(ctx, ContextKey.SKIP_OPERATION_HOST_IDS);
        if (skipOperationHostIds.contains(hostId)) {
            log.info("clear ocp agent configs rollback skipped, skip host operation");
            return ctx;
        }
        log.info("Refresh host {} agent configs", hostId);
        // Rollback re-pushes whatever configuration the manager holds for the host, covering all
        // service types rather than only the one that was cleared.
        Beans.hostAgentConfigManager().refreshAgentConfig(hostId);
        log.info("Refresh host {} agent configs success", hostId);
        return ctx;
    }

    @Override
    public void cancel() {
    }
}

/*
 * Checks the sys_unit_config unit over a root connection and, when its max memory is not already 1
 * GiB, shrinks it to 1G, but only if the observer memory limit works out to between 0 and 128 GB
 * inclusive. The limit comes from the startup option string. It uses memory_limit if that is set.
 * Otherwise it takes memory_limit_percentage, from the startup options or else the cluster
 * parameter, and applies it to the first host's total memory. The shrink is wrapped in a temporary
 * lowering of __min_full_resource_pool_memory, and rollback changes nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.common.unit.DataUnit;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obops.parameter.param.ObParameterParam;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.ConnectPropertyUtils;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Sets sys_unit_config memory size to 1G when the observer memory limit is at most 128G.
 */
@Slf4j
public class SetSysUnitConfigTask implements Subtask {
    /**
     * The whole text must match: digits, an optional dot with more digits, then letters with no
     * space, so "64G" and "1.5G" match and "64 G" does not.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?([a-zA-Z]+)");

    private static final String TARGET_MEMORY_SIZE = "1G";
    /**
     * Compared inclusively against a whole-GB limit: 128 triggers the adjustment and 129 does not.
     */
    private static final long MEMORY_ADJUST_THRESHOLD_GB = 128L;
    private static final String SYS_UNIT_CONFIG_NAME = "sys_unit_config";
    /**
     * 1024^3 = 1073741824 bytes, compared with the unit's max memory in bytes and also used as the
     * temporary parameter value.
     */
    private static final long ONE_GB_IN_BYTES = 1024L * 1024 * 1024;

    @Override
    public String getName() {
        return "Set sys unit config";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context rollback(Context c) {
        // Nothing needs undoing here because alterSysMemorySize puts the cluster parameter back
        // itself.
        log.info("need to do nothing when rollback");
        return c;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public Context run(Context c) {
        ObOperator operator = getOperator(c);
        ResourceOperator resource = operator.resource();
        ObUnitConfig unitConfig = resource.getUnitConfig(SYS_UNIT_CONFIG_NAME);
        Long config = unitConfig.getMaxMemory();
        // skip if sys_unit_config memory is already 1G
        if (ONE_GB_IN_BYTES == config) {
            log.info("Current sys_unit_config memory size is already {}, skip adjustment", config);
            return c;
        }
        String startupOptStr = ContextUtils.getContextValue(c, ContextKey.STARTUP_OPTION_STRING);
        ObStartupParameters startupParameters = ObStartupParameters.fromContextString(startupOptStr);
        // The result is in GB, and a negative value means no limit could be found (the -100
        // returned by getMemoryLimit).
        long memoryLimit = getMemoryLimit(c, startupParameters);

        // A missing limit only skips the change, and the task still completes normally.
        if (memoryLimit < 0L) {
            log.info("skip set sys unit config task , with memoryLimit: {} G", memoryLimit);
        } else if (memoryLimit <= MEMORY_ADJUST_THRESHOLD_GB) {
            this.alterSysMemorySize(c, startupParameters, operator);
            log.info("Adjusted sys_unit_config memory size to {} , with memoryLimit: {} G",
                    TARGET_MEMORY_SIZE, memoryLimit);
        } else {
            log.info("No adjustment needed for sys_unit_config , with memoryLimit: {} G", memoryLimit);
        }
        return c;
    }

    /**
     * The cluster parameter is lowered first and restored in finally, so the startup or previous
     * value comes back even when the unit change throws.
     */
    private void alterSysMemorySize(Context c, ObStartupParameters obStartupParameters, ObOperator operator) {
        // A value given in the startup options takes precedence over the live cluster value as the
        // one to restore.
        Optional<ObParameterParam> minFullResourcePoolMemory = obStartupParameters
                .stream().filter(param -> StringUtils.equals(param.getName(), "__min_full_resource_pool_memory"))
                .findFirst();
        ParameterOperator parameter = operator.parameter();
        // When neither source has a value, originalValue is null and the finally block leaves the
        // parameter at 1 GiB.
        String originalValue = minFullResourcePoolMemory.isPresent()
                ? minFullResourcePoolMemory.get().getValue()
                : BeanUtils.getBean(ObParameterService.class)
                        .getClusterParameter(parameter, "__min_full_resource_pool_memory")
                        .map(ObParameterValue::getOneValue)
                        .orElse(null);
        try {
            // temporarily set __min_full_resource_pool_memory to 1G before modifying the unit memory size
            parameter.setClusterParameter(
                    "__min_full_resource_pool_memory", ONE_GB_IN_BYTES);
            ResourceOperator resourceOperator = operator.resource();
            resourceOperator.modifyResourceUnitMemorySize("sys_unit_config", TARGET_MEMORY_SIZE);
        } finally {
            // restore __min_full_resource_pool_memory to its startup or previous value
            if (originalValue != null) {
                parameter.setClusterParameter("__min_full_resource_pool_memory", originalValue);
            }
        }
    }

    /**
     * Returns the memory limit in GB. Example: no memory_limit, percentage 80 and a 256G host give
     * (long)(256 * 0.8) = 204, so no adjustment follows. Percentage 40 gives (long)102.4 = 102,
     * which is shrunk.
     */
    private long getMemoryLimit(Context c, ObStartupParameters obStartupParameters) {
        Optional<ObParameterParam> memoryLimitParam = obStartupParameters.stream()
                .filter(param -> StringUtils.equals(param.getName(), "memory_limit"))
                .findFirst();
        Optional<ObParameterParam> memoryLimitPercentageParam = obStartupParameters.stream()
                .filter(param -> StringUtils.equals(param.getName(), "memory_limit_percentage"))
                .findFirst();

        // Both ids are read before the branch, and only the first entry of HOST_IDS is used, so
        // host memory is taken from that one host.
        Long clusterId = Long.valueOf(c.get(ContextKey.CLUSTER_ID));
        Long hostId = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS).get(0);
        if (memoryLimitParam.isPresent()) {
            return parse(memoryLimitParam.get().getValue()).toGigabytes();
        } else {
            // return -100 if neither memory_limit nor memory_limit_percentage is available
            long memoryLimitValue = -100L;
            String percentageValue = null;
            if (memoryLimitPercentageParam.isPresent()) {
                percentageValue = memoryLimitPercentageParam.get().getValue();
            } else {
                ObParameterService obParameterService = BeanUtils.getBean(ObParameterService.class);
                percentageValue = obParameterService.getClusterParameter(clusterId, "memory_limit_percentage")
                        .map(ObParameterValue::getOneValue)
                        .orElse(null);
            }
            if (StringUtils.isEmpty(percentageValue)) {
                log.error("Cluster {} memory_limit and memory_limit_percentage are both empty", clusterId);
                return memoryLimitValue;
            }
            // get host memory total, get gb limit
            HostService hostService = Beans.hostService();
            RemoteHostInfo remoteHostInfo = hostService.findRemoteHostInfo(hostId);
            long hostTotalMemory = parse(remoteHostInfo.getTotalMemory()).toGigabytes();
            // NumberUtils.toLong returns 0 for text that is not a number, which makes the limit 0
            // and so leads to the adjustment.
            Long percentage = NumberUtils.toLong(percentageValue);
            // The division uses double arithmetic and the cast truncates toward zero.
            memoryLimitValue = (long) (hostTotalMemory * (percentage / 100.0));
            return memoryLimitValue;
        }
    }

    private ObOperator getOperator(Context c) {
        // Connects with root credentials built from the task context.
        ConnectProperties connectProperties = ConnectPropertyUtils.buildRootConnectProperties(c);
        return ObOperators.newObOperator(connectProperties);
    }

    private DataSize parse(String text) {
        Matcher matcher = PATTERN.matcher(text);
        // A non-matching value makes Validate.isTrue throw IllegalArgumentException, which fails
        // the task.
        Validate.isTrue(matcher.matches(), "Does not match data size pattern");

        // Group 3 can never be empty because the pattern requires at least one letter, so the unit
        // always comes from the suffix.
        DataUnit unit = determineDataUnit(matcher.group(3), null);
        long amount = Long.parseLong(matcher.group(1));
        return DataSize.of(amount, unit);
    }

    /**
     * A null default falls back to BYTES, and an empty suffix returns that default.
     */
    private DataUnit determineDataUnit(String suffix, DataUnit defaultUnit) {
        DataUnit defaultUnitToUse = (defaultUnit != null ? defaultUnit : DataUnit.BYTES);
        return org.apache.commons.lang3.StringUtils.isNotEmpty(suffix)
                ? DataUnit.fromSuffix(suffix)
                : defaultUnitToUse;
    }
}

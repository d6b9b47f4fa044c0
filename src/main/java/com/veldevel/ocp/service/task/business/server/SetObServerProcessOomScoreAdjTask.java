/*
 * Computes an oom_score_adj value for the observer process on one host and applies it through
 * HostOperationService. run resolves the host and cluster from the context. getOomScoreAdj reads
 * the cluster parameters memory_limit and memory_limit_percentage through a system operator, along
 * with the host's total memory. parse turns that total memory string into a DataSize. Any
 * exception while computing or applying the value is caught and logged, so the task still returns
 * its context, and rollback changes nothing.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.common.unit.DataUnit;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.model.ObParameterValue;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class SetObServerProcessOomScoreAdjTask implements Subtask {

    /**
     * Process name matched on the host when the score is applied.
     */
    private static final String ObserverProcessName = "observer";

    // Regex that matches memory size strings.
    private static final Pattern PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?([a-zA-Z]+)");

    @Override
    public String getName() {
        return "Set observer process oom_score_adj";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        long hostId = ContextUtils.getHostIdFromAllHostIds(context);
        long clusterId = context.getLong(ContextKey.CLUSTER_ID);
        HostOperationService hostOperationService = Beans.hostOperationService();
        log.info("begin to set observer process oom_score_adj");

        // The parameter lookups, the host lookup and the remote call all sit inside the try, so a
        // missing parameter (NotFoundException), a size string that fails PATTERN or a failing
        // host call all end in the error log rather than a failed task.
        try {
            long oomScoreAdj = getOomScoreAdj(clusterId, hostId);
            hostOperationService.setProcessOomScoreAdjByName(hostId, ObserverProcessName, oomScoreAdj);
        } catch (Exception e) {
            // Failure is only logged, the task goes on.
            log.error("set observer process oom_score_adj failed, hostId: {}", hostId, e);
        }

        log.info("set observer process oom_score_adj success");
        return context;
    }

    /**
     * Scores the observer by the share of host memory it may use, scaled so a full share gives
     * -1000. With memory_limit set to 64G on a host reporting 128G the ratio is 0.5 and the result
     * is -500. Both parameters must exist before either branch is chosen, otherwise
     * NotFoundException is thrown.
     */
    long getOomScoreAdj(Long clusterId, Long hostId) {
        SystemObOperatorFactory systemObOperatorFactory = Beans.systemObOperatorFactory();
        // Use sys tenant op instead of original op.
        ObOperator obOperator = systemObOperatorFactory.createObOperator(clusterId);
        ParameterOperator parameterOperator = obOperator.parameter();

        ObParameterService obParameterService = BeanUtils.getBean(ObParameterService.class);
        Optional<ObParameterValue> memLimitObParameterOpt =
                obParameterService.getClusterParameter(parameterOperator, "memory_limit");
        if (!memLimitObParameterOpt.isPresent()) {
            throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "memory_limit parameter not found");
        }

        String memLimitValueStr = memLimitObParameterOpt.get().getOneValue();
        // memory_limit is converted to bytes so it shares a unit with the host total below, and a
        // value of 0 selects the percentage branch.
        long memLimit = DataSize.parse(memLimitValueStr).toBytes();

        Optional<ObParameterValue> memLimitPercentageObParameters =
                obParameterService.getClusterParameter(obOperator.parameter(), "memory_limit_percentage");
        if (!memLimitPercentageObParameters.isPresent()) {
            throw new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "memory_limit_percentage parameter not found");
        }
        String memLimitPercentageValueStr = memLimitPercentageObParameters.get().getOneValue();
        // A non-numeric percentage throws NumberFormatException, which run catches and logs.
        double memLimitPercentage = Double.parseDouble(memLimitPercentageValueStr);

        HostService hostService = Beans.hostService();
        RemoteHostInfo remoteHostInfo = hostService.findRemoteHostInfo(hostId);
        // Host total memory goes through this class's parse rather than DataSize.parse, so it must
        // match PATTERN in full with no spaces, and any fractional part is dropped.
        long hostTotalMemory = SetObServerProcessOomScoreAdjTask.this.parse(remoteHostInfo.getTotalMemory()).toBytes();

        double oomScoreAdj;
        // When memory_limit is 0 the percentage is used instead, scaled so 100 percent also gives
        // -1000: memory_limit_percentage 80 gives -800. In the ratio branch a host total of 0
        // makes the double division infinite.
        if (memLimit != 0) {
            oomScoreAdj = (double) memLimit / hostTotalMemory * -1000.0;
        } else {
            oomScoreAdj = memLimitPercentage * -10.0;
        }
        // The cast truncates toward zero, so -512.8 becomes -512.
        return (long) oomScoreAdj;
    }

    /**
     * Builds a DataSize from the integer digits and the letter suffix only, so for 15.6GB the
     * amount is 15 and the unit comes from DataUnit.fromSuffix("GB"). A string that does not match
     * the whole pattern throws IllegalArgumentException from Validate.
     */
    DataSize parse(String text) {
        Matcher matcher = PATTERN.matcher(text);
        Validate.isTrue(matcher.matches(), "Does not match data size pattern");
        DataUnit unit = determineDataUnit(matcher.group(3), null);
        long amount = Long.parseLong(matcher.group(1));
        return DataSize.of(amount, unit);
    }

    /**
     * An empty or null suffix falls back to defaultUnit, or to BYTES when that is null; a
     * non-empty suffix is resolved by DataUnit.fromSuffix.
     */
    private static DataUnit determineDataUnit(String suffix, DataUnit defaultUnit) {
        DataUnit defaultUnitToUse = (defaultUnit != null ? defaultUnit : DataUnit.BYTES);
        return (StringUtils.isNotEmpty(suffix) ? DataUnit.fromSuffix(suffix) : defaultUnitToUse);
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }
}

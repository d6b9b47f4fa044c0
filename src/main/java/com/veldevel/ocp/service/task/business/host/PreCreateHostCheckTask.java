/*
 * Validates a host over SSH before it is created. run builds an SSH executor from the host id and
 * HOST_CREDENTIAL_ID, requires the liveness probe to report true, and records the detected
 * architecture on the host. When clock checking is enabled in properties, it also requires an
 * acceptable network round trip and clock offset. Each check reads its timeout or limit from the
 * property manager at call time. retry repeats the whole sequence, and rollback deletes the host.
 */
package com.veldevel.ocp.service.task.business.host;

import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.task.util.ClockDiff;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.service.task.util.AgentTaskUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PreCreateHostCheckTask implements Subtask {

    @Override
    public String getName() {
        return "Pre check for create host";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        Long credentialId = ContextUtils.getContextLongValue(c, ContextKey.HOST_CREDENTIAL_ID);
        Host host = Beans.hostService().findHost(ContextUtils.getHostId(c));
        SshExecutor sshExecutor = AgentTaskUtils.createSshExecutor(host.getId(), credentialId);
        String ipAddress = host.getInnerIpAddress();
        log.info("Pre check for create host, ip={}", ipAddress);

        // Liveness is checked before the architecture is queried, so an unreachable host is
        // reported with the SSH error code first.
        checkIsSshReturnAsExpected(sshExecutor);
        // the host's agent package is chosen by its architecture
        Beans.hostDaoManager().updateArchitecture(host.getId(),
                sshExecutor.getHostArchitecture(Beans.propertyManager().getRemoteCommandDefaultTimeout()));
        // The round-trip check and the clock check share one property switch. With it off, only
        // liveness and architecture are handled.
        if (Beans.propertyManager().isEnableCheckHostClockDiff()) {
            checkIsSshPingDelayAcceptable(sshExecutor);
            checkIsRemoteClockDiffAcceptable(ipAddress);
        }
        return c;
    }

    @Override
    public Context retry(Context c) {
        return run(c);
    }

    @Override
    public Context rollback(Context c) {
        long hostId = ContextUtils.getHostId(c);
        log.info("Delete all host info, hostId={}", hostId);
        // Removes the host that run was checking, so a failed pre-check leaves no host behind. The
        // two boolean flags are passed as given.
        Beans.hostService().deleteHost(ContextUtils.getHostId(c), true, false);
        return c;
    }

    private void checkIsSshReturnAsExpected(SshExecutor executor) {
        Integer timeout = Beans.propertyManager().getRemoteCommandDefaultTimeout();
        boolean alive = executor.checkHostAlive(timeout);
        log.info("Check ssh console output, expected output is 'true', real output is '{}'", alive);
        unExpected(alive, ErrorCodes.COMPUTE_HOST_SSH_RETURNS_UNEXPECTED);
    }

    private void checkIsSshPingDelayAcceptable(SshExecutor executor) {
        Integer timeout = Beans.propertyManager().getRemoteCommandDefaultTimeout();
        // The comparison below is strict: with a 100 ms limit, a measured 99 ms passes and 100 ms
        // does not.
        Long sshPingDelayMillis = executor.getNetworkRtt(timeout);
        long sshPingMaxDelayMillis = (int) Beans.propertyManager().getSshPingMaxDelayMillis();
        log.info("Check ssh ping delay, delayMillis={}, maxAcceptableDelayMillis={}", sshPingDelayMillis,
                sshPingMaxDelayMillis);
        unExpected(sshPingMaxDelayMillis > sshPingDelayMillis,
                ErrorCodes.COMPUTE_HOST_SSH_PING_DELAY_UNACCEPTABLE, sshPingDelayMillis, sshPingMaxDelayMillis);
    }

    private void checkIsRemoteClockDiffAcceptable(String ip) {
        // clockdiff is not run for IPv6 addresses, so such hosts pass without any clock check.
        if (IPUtils.isIPV6(ip)) {
            log.info("clockdiff is unavailable in IPv6, skip it {}.", ip);
            return;
        }
        Optional<ClockDiff.ClockDiffResult> clockDiffResult =
                ClockDiff.ClockDiffMode.doRun(Beans.propertyManager().getClockDiffMode(), ip);
        // An empty result means the clock diff run produced nothing. It is reported with
        // COMMON_UNEXPECTED and the ip.
        unExpected(clockDiffResult.isPresent(), ErrorCodes.COMMON_UNEXPECTED, "Execute clock diff failed.", ip);
        long clockDiff = clockDiffResult.get().getDeltaMillis();
        int maxIntervalMillis = Beans.propertyManager().getMaxHostClockDiffMillis();
        log.info("Check clock diff by ssh, clockDiff={}, maxDiff={}", clockDiff, maxIntervalMillis);
        // The offset may have either sign, and its absolute value is compared inclusively. With a
        // 500 ms limit, -500 and 500 pass while 501 fails.
        unExpected(Math.abs(clockDiff) <= maxIntervalMillis, ErrorCodes.COMPUTE_HOST_CLOCK_NOT_SYNCHRONIZED,
                clockDiff, maxIntervalMillis);
    }
}

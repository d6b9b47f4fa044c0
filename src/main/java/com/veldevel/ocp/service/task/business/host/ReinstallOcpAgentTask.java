/*
 * Reinstalls the agent on a host as an asynchronous agent task and retries on failure. run checks
 * that the agent responds and builds a request whose download source and checksum come from a
 * resolved software package. It tags the request with a new token stored in the context, then
 * repeats the reinstall through Retry. Before each retry it rolls back the previous attempt.
 * rollback uses the token to undo the agent task and tolerates a task the agent no longer knows.
 * Whether the checksum is SHA-256 or SHA-1 depends on the version of the agent being replaced.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.common.version.OcpVersion;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.request.ReinstallAgentRequest;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.PackageChecksumResolver;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ReinstallOcpAgentTask implements Subtask {

    @Override
    public String getName() {
        return "Reinstall ocp agent";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        log.info("[ReInstallOcpAgentTask] begin");
        long hostId = ContextUtils.getHostId(ctx);

        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        // check agent ready
        agentExecutor.getHostTime();
        // finish reinstall ocp agent
        ReinstallAgentRequest request = buildReinstallOcpAgentRequest(ctx);
        String taskToken = AgentAsyncTaskHelper.generateToken();
        request.setTaskToken(taskToken);
        // The token goes into the context so rollback can read it back from the same context.
        AgentAsyncTaskHelper.putTokenToContext(taskToken, ctx);

        AtomicInteger retryCount = new AtomicInteger();
        AtomicReference<String> recentErrorMsg = new AtomicReference<>();
        Supplier<Boolean> supplier = () -> {
            // From the second attempt on, the earlier attempt is rolled back first. The same
            // request and token are reused for every attempt because the request is built only
            // once.
            if (retryCount.get() > 0) {
                rollback(ctx);
            }
            // getAndIncrement logs the count before increasing it, so the first attempt logs 0 and
            // skips the rollback above.
            log.info("Start reinstall ocp-agent, retryCount={}", retryCount.getAndIncrement());
            Optional<String> errorMsgOpt = AgentAsyncTaskHelper.reinstallOcpAgent(request, hostId);
            recentErrorMsg.set(errorMsgOpt.orElse(null));
            // An empty Optional means success and ends the loop. A present message is kept so the
            // failure exception can report the latest error.
            return !errorMsgOpt.isPresent();
        };
        int maxRetry = 5;
        // Runs the supplier until it returns true, within the limits given to Retry. If those run
        // out, the supplied exception carries the most recent error message.
        Retry.executeUntilWithLimit(supplier, b -> b, 5, maxRetry, () -> ExceptionUtils.newException(
                ErrorCodes.AGENT_TASK_FAILED, new Object[] {"[Reinstall]", recentErrorMsg.get()}));

        log.info("[ReInstallOcpAgentTask] completed");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        String token = AgentAsyncTaskHelper.getTokenFromContext(ctx);
        // Without a token there is no agent task to undo, so the context is returned as is.
        if (StringUtils.isNotEmpty(token)) {
            log.info("find agent task token from context, token:{}, begin to rollback", token);
            try {
                AgentAsyncTaskHelper.rollback(ctx, 3, 40);
            } catch (Exception e) {
                // A task the agent cannot find is treated as already gone and only logged. Any
                // other failure is rethrown.
                if (AgentAsyncTaskHelper.isTaskNotFoundError(e)) {
                    log.warn("Agent task not found for token: {}, skip rollback. Error: {}", token, e.getMessage());
                } else {
                    throw e;
                }
            }
        }

        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {}

    /**
     * Resolves the package in three steps, each used only if the previous one left it null. First
     * comes the context package id when it is positive. Next is the context RPM name, whose lookup
     * errors are logged and swallowed. Last is the package the installation service would try for
     * this host and version.
     */
    private static ReinstallAgentRequest buildReinstallOcpAgentRequest(Context ctx) {
        Long hostId = ContextUtils.getHostId(ctx);
        String installVersion = ContextUtils.getContextValue(ctx, ContextKey.OCP_AGENT_INSTALL_VERSION);
        String rpmName = ContextUtils.getContextValue(ctx, ContextKey.RPM_NAME);
        SoftwarePackageService softwarePackageService = BeanUtils.getBean(SoftwarePackageService.class);
        SoftwarePackageMeta packageMeta = null;
        Long softwarePackageId = ContextUtils.getContextLongValueDefaultNull(ctx, ContextKey.SOFTWARE_PACKAGE_ID);
        if (softwarePackageId != null && softwarePackageId > 0) {
            packageMeta = softwarePackageService.getPackageById(softwarePackageId);
        }

        if (packageMeta == null) {
            try {
                packageMeta = softwarePackageService.nullSafeGetPackageByName(rpmName);
            } catch (Exception e) {
                log.warn(
                    "ReinstallOcpAgentTask get rpm meta from rpmName failed, try get from other information.", e);
            }
        }
        if (packageMeta == null) {
            // fall back to the package the installation would try for this version
            AgentInstallationTaskService installationTaskService = Beans.agentInstallationTaskService();
            packageMeta = installationTaskService.getTryInstallRpm(hostId, installVersion, true);
        }

        ReinstallAgentRequest request = new ReinstallAgentRequest();
        // The download URL and the checksum are both derived from this resolved package.
        String downloadUrl = softwarePackageService.getPackageDownloadUrl(hostId, packageMeta);
        request.setSource(downloadUrl);
        request.setVersion(installVersion);

        String originVersion = ContextUtils.getContextValue(ctx, ContextKey.OCP_AGENT_ORIGIN_VERSION);
        // The origin version, not the install version, decides the checksum algorithm.
        ResolvedChecksum resolved = resolveChecksum(softwarePackageService, packageMeta, originVersion);
        request.setChecksum(resolved.getChecksum());
        request.setChecksumAlgorithm(resolved.getAlgorithm());
        return request;
    }

    static ResolvedChecksum resolveChecksum(SoftwarePackageService softwarePackageService,
                                            SoftwarePackageMeta packageMeta, String originVersion) {
        // Makes sure the package has the hash that the chosen path needs before resolving. That is
        // SHA-256 with the default resolver, otherwise SHA-1 with the SHA-1-preferring resolver.
        if (agentSupportsSha256(originVersion)) {
            softwarePackageService.ensureSha256(packageMeta);
            return PackageChecksumResolver.resolve(packageMeta);
        }
        softwarePackageService.ensureSha1(packageMeta);
        return PackageChecksumResolver.resolvePreferSha1(packageMeta);
    }

    /**
     * True only for a parseable version at or above 4.5.1, and false for blank or unparseable
     * input. For example, 4.5.0 gives false, while 4.5.1 and 4.6.0 give true.
     */
    static boolean agentSupportsSha256(String originVersion) {
        if (StringUtils.isBlank(originVersion)) {
            return false;
        }
        try {
            return OcpVersion.parse(originVersion).compareTo(OcpVersion.parse("4.5.1")) >= 0;
        } catch (Exception e) {
            log.warn("Failed to parse agent origin version '{}', fall back to sha1", originVersion);
            return false;
        }
    }
}

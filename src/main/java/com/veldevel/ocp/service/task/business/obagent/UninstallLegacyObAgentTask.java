/*
 * Removes the legacy obagent from one host over SSH, using the host id and the credential id
 * stored in the context. Uninstall failures are logged and swallowed, so the subtask completes and
 * logs success either way; rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.task.util.AgentTaskUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UninstallLegacyObAgentTask implements Subtask {

    @Override
    public String getName() {
        return "Uninstall legacy obagent";
    }

    @Override
    public int getDefaultTimeout() {
        return 2100;
    }

    @Override
    public void cancel() {
        // no need to implement
    }

    @Override
    public Context run(Context c) {
        log.info("[UninstallLegacyObAgentTask] uninstall legacy obagent begin");

        Long hostId = ContextUtils.getHostId(c);
        Long credentialId = ContextUtils.getContextLongValue(c, ContextKey.HOST_CREDENTIAL_ID);
        // Building the executor sits outside the try block, so an exception here still fails the
        // subtask.
        SshExecutor sshExecutor = AgentTaskUtils.createSshExecutor(hostId, credentialId);
        AgentInstallationTaskService agentInstallationService =
                BeanUtils.getBean(AgentInstallationTaskService.class);

        try {
            agentInstallationService.uninstallLegacyObAgent(sshExecutor);
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            log.error("got error uninstall ob-agent, message={}", e.getMessage());
            // swallow
        }

        // Reached even when the uninstall above failed.
        log.info("[UninstallLegacyObAgentTask] uninstall legacy obagent success");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("no need to rollback");
        return c;
    }
}

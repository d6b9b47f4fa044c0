/*
 * Checks that each command listed under COMMANDS_TO_CHECK exists on the host whose id the context
 * carries, one command at a time, through the host operation service. It changes no state, so
 * cancel and rollback do nothing and the context comes back unchanged.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckCommandTask implements Subtask {

    @Override
    public String getName() {
        return "Check if command exists";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        HostManager hostManager = Beans.hostManager();
        List<String> commandsToCheck = ContextUtils.getContextList(c, ContextKey.COMMANDS_TO_CHECK);
        Long hostId = ContextUtils.getHostId(c);
        // Commands are checked in list order. Each result goes to ExceptionUtils.unExpected with a
        // message naming that command and the host's inner IP address, so a report identifies the
        // exact command.
        for (String command : commandsToCheck) {
            ExceptionUtils.unExpected(
                    hostOperationService.commandExists(hostId, command),
                    String.format("command %s not found on host %s", command, hostManager.getInnerIpAddress(hostId))
            );
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

}

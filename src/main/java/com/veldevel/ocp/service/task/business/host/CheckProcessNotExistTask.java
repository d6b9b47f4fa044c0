/*
 * Confirms that, for every keyword under PROCESS_KEYWORDS, the host operation service reports no
 * matching process on the context's host. It only reads host state, so rollback returns the
 * context untouched.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CheckProcessNotExistTask implements Subtask {

    @Override
    public String getName() {
        return "Check if process not exist";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
        // Do Nothing
    }

    @Override
    public Context run(Context c) {

        List<String> processKeywords = ContextUtils.getContextList(c, ContextKey.PROCESS_KEYWORDS);
        HostOperationService hostOperationService = Beans.hostOperationService();
        // The host record is loaded once, before the loop, because each keyword's check needs its
        // id and each error needs its inner IP address.
        Host host = Beans.hostService().findHost(ContextUtils.getHostId(c));
        for (String processKeyword : processKeywords) {
            // require gets the check result, the COMMON_PROCESS_SHOULD_NOT_EXIST code and then the
            // arguments in the order host IP, keyword.
            ExceptionUtils.require(hostOperationService.processNotExists(host.getId(), processKeyword),
                    ErrorCodes.COMMON_PROCESS_SHOULD_NOT_EXIST, host.getInnerIpAddress(), processKeyword);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}

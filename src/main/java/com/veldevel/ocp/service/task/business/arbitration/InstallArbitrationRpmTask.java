/*
 * Installs the arbitration package through arbitrationOperationHandler. The service id comes from
 * ARBITRATION_SERVICE_ID or ARBITRATION_SERVICE_IDS, and the package name comes from getRpmName,
 * which subclasses may override. Retry reruns run with the same inputs. Rollback uninstalls the
 * service only when TARGET_ARBITRATION_VERSION is empty.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InstallArbitrationRpmTask implements Subtask {

    @Override
    public String getName() {
        return "Install arbitration rpm";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    /**
     * Overridable hook; the default reads one package name from RPM_NAME for every service.
     */
    public String getRpmName(Context ctx) {
        return ContextUtils.getContextValue(ctx, ContextKey.RPM_NAME);
    }

    @Override
    public Context run(Context ctx) {
        Long arbitrationId = ContextUtils.getLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
        log.info("Begin to install arbitration service rpm, id {}", arbitrationId);

        String rpmName = getRpmName(ctx);
        Beans.arbitrationOperationHandler().installArbitrationRpm(arbitrationId, rpmName);
        return ctx;
    }

    @Override
    public Context retry(Context ctx) {
        // Retry does the whole install again rather than resuming a partial one.
        return run(ctx);
    }

    @Override
    public Context rollback(Context ctx) {
        // uninstall only when this is not an upgrade
        String upgradeVersion = ContextUtils.getContextValue(ctx, ContextKey.TARGET_ARBITRATION_VERSION);
        if (StringUtils.isEmpty(upgradeVersion)) {
            Long arbitrationId = ContextUtils.getLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                    ContextKey.ARBITRATION_SERVICE_IDS);

            Beans.arbitrationOperationHandler().uninstallArbitrationService(arbitrationId);
        }

        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}

/*
 * Wipes a host whose server is being removed. It force-stops the observer and obesi processes and
 * waits for each to exit, then uninstalls the server packages, deletes the cluster's files and
 * cleans the cgroup environment. Hosts listed in SKIP_OPERATION_HOST_IDS are left untouched. When
 * the property for reserving data on delete is enabled, the task stops right after the processes
 * are gone. prohibitRollback returns true, and rollback only logs.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.business.cluster.helper.ObPathHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanObServerTask implements Subtask {

    private static final String OB_PROCESS_NAME = "observer";
    private static final String OBESI_PROCESS_NAME = "obesi";
    private static final String PACKAGE_NAME = "oceanbase";
    private static final String PACKAGE_NAME_CE = "oceanbase-ce";
    private static final String PACKAGE_NAME_CE_LIBS = "oceanbase-ce-libs";
    private static final String PACKAGE_NAME_CE_UTILS = "oceanbase-ce-utils";

    /**
     * 60 checks spaced 10 seconds apart allow about 600 seconds for each process to exit.
     */
    @Getter
    private int waitTimes = 60;

    @Getter
    private int waitPeriod = 10;

    @Override
    public String getName() {
        return "Clean observer host";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        long hostId = ContextUtils.getHostId(c);
        List<Long> skipOperationHostIds = ContextUtils.getContextLongList(c, ContextKey.SKIP_OPERATION_HOST_IDS);
        // The skip check comes before any host operation, so a skipped host keeps its processes,
        // packages and files.
        if (skipOperationHostIds.contains(hostId)) {
            log.info("clean observer host skipped, skip host operation");
            return c;
        }
        // Each process must be confirmed gone before the next step; a process that does not exit
        // throws and stops the cleanup.
        hostOperationService.forceStopProcessByName(hostId, OB_PROCESS_NAME);
        waitForProcessStopped(hostId, OB_PROCESS_NAME);
        hostOperationService.forceStopProcessByName(hostId, OBESI_PROCESS_NAME);
        waitForProcessStopped(hostId, OBESI_PROCESS_NAME);

        PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
        // With reserving data enabled, packages and files stay on the host, and it needs manual
        // cleanup before it can host a new server.
        if (propertyManager.isReserveDataWhileDeleteServerEnabled()) {
            log.info("Clear data while delete server disabled, skip uninstall package and clear data");
            log.warn("Please notice that a pre-check error will happened when you try to use this host "
                    + "for create new OBServer, uninstall package and clear data outside of OCP-Server are required "
                    + "if you want to reused this host, hostId={}", hostId);
            return c;
        }

        // Packages from both the standard and the oceanbase-ce families, plus the name from
        // RpmUtils, are uninstalled one by one.
        hostOperationService.uninstallRpm(hostId, PACKAGE_NAME, null);
        hostOperationService.uninstallRpm(hostId, RpmUtils.getAiPackageName(), null);
        hostOperationService.uninstallRpm(hostId, PACKAGE_NAME_CE, null);
        hostOperationService.uninstallRpm(hostId, PACKAGE_NAME_CE_UTILS, null);
        hostOperationService.uninstallRpm(hostId, PACKAGE_NAME_CE_LIBS, null);
        hostOperationService.uninstallRpm(hostId, "oceanbase-huaweicloud-obs", null);

        // The ObPath from the context gives the locations used by both the file cleanup and the
        // cgroup cleanup.
        ObPath obPath = ObPathHelper.getObPathFromContext(c);
        clusterHostOperationService.cleanAllFiles(hostId, clusterName, obPath);

        // The server version from the context is passed to the cgroup cleanup with the same path.
        String obVersion = ContextUtils.getObVersion(c);
        clusterHostOperationService.obInstallCleanCGroupEnv(hostId, obVersion, obPath);
        return c;
    }

    /**
     * Polls up to waitTimes times, sleeping waitPeriod seconds after each check that still finds
     * the process. It throws UnexpectedException unless a check confirmed that the process is
     * gone.
     */
    private void waitForProcessStopped(Long hostId, String processName) {
        HostOperationService hostOperationService = Beans.hostOperationService();
        boolean stopped = false;
        for (int i = 0; i < waitTimes; i++) {
            // An exception still uses an attempt and waits the same period before the next check.
            try {
                if (hostOperationService.processNotExists(hostId, processName)) {
                    log.info("{} process quit", processName);
                    stopped = true;
                    break;
                }

                log.info("{} process still alive, wait {} seconds", processName, waitPeriod);
                // The sleep runs only while the process is alive; a check that finds it gone
                // breaks out at once.
                TimeUnit.SECONDS.sleep(waitPeriod);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and polling stops, and because stopped is still
                // false, the check below throws.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("failed to do {} process check", processName, e);
                try {
                    TimeUnit.SECONDS.sleep(waitPeriod);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        // Reached after all attempts, or after an interrupt, without confirming the process
        // exited.
        if (!stopped) {
            throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED, "process not stopped", processName);
        }
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context rollback(Context c) {
        log.info("cannot rollback");
        return c;
    }
}

/*
 * Looks up the server and fetches the root password of its cluster's sys tenant. It then asks the
 * inherited ObServerTaskHandler helper to start obshell on the server's host with its install and
 * run paths, and fails the subtask when the helper reports no start. The cancelled flag shared
 * with the handler is reset at each run and set by cancel.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.business.server.ObServerTaskHandler;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Starts obshell beside one server (SERVER_ID or the split element of SERVER_IDS); rollback stops
 * it.
 */
@Slf4j
public class StartObShellTask extends ObServerTaskHandler implements Subtask {

    private static final String ROOT_USER = "root";
    private static final String SYS_TENANT = "sys";

    /**
     * The tries and the period handed to both the start and the stop helper; StopObShellTask
     * inherits the same pair.
     */
    private int waitTimes = 10;
    private int waitPeriod = 3;

    @Override
    public String getName() {
        return "Start obshell";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        // Reset first, so a cancel left over from an earlier run does not affect this one.
        cancelled.set(false);
        ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServer(ContextUtils.getServerId(context));
        // The password belongs to the cluster's sys tenant root user, found through the server's
        // cluster id.
        String password = Beans.credentialService().acquireObPassword(server.getCluster().getId(), SYS_TENANT,
                ROOT_USER);
        boolean started = startObShellProcess(server.getHostId(), server.getInstallPath(), server.getRunPath(),
                server.getIp(), password, waitTimes, waitPeriod);
        // A false result becomes an exception, so the subtask fails instead of returning normally.
        if (!started) {
            throw new IllegalStateException("obshell did not start on " + server.getIp());
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        ObServerEntity server = Beans.clusterDaoManager().nullSafeGetServer(ContextUtils.getServerId(context));
        // Rollback is strict as well: a stop that does not succeed throws instead of being
        // ignored.
        if (!stopObShellProcess(server.getHostId(), server.getInstallPath(), waitTimes, waitPeriod)) {
            throw new IllegalStateException("obshell did not stop on " + server.getIp());
        }
        return context;
    }

    @Override
    public void cancel() {
        cancelled.set(true);
    }
}

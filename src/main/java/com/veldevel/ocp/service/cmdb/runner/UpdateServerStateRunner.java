/*
 * Pushes one OCP host status to CMDB as a server state for a single serial number, as a Runnable.
 * The status value is mapped through a fixed table, and statuses outside that table are logged and
 * not sent.
 */
package com.veldevel.ocp.service.cmdb.runner;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.service.cmdb.client.CmdbClient;
import com.veldevel.ocp.service.cmdb.model.ServerState;
import com.veldevel.ocp.service.cmdb.model.UpdateServerStateProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
@Deprecated(forRemoval = true)
public class UpdateServerStateRunner implements Runnable {

    /**
     * Keyed by HostStatus value strings; it is filled once in the static block and only read
     * afterwards.
     */
    private static final Map<String, ServerState> OCP_HOST_STATUS_TO_CMDB_STATE_MAP = new HashMap<>();

    static {
        OCP_HOST_STATUS_TO_CMDB_STATE_MAP.put("NEW", ServerState.READY);
        OCP_HOST_STATUS_TO_CMDB_STATE_MAP.put("ONLINE", ServerState.WORKING_ONLINE);
        OCP_HOST_STATUS_TO_CMDB_STATE_MAP.put("OFFLINE", ServerState.WORKING_OFFLINE);
    }

    private final CmdbClient cmdbClient;
    private final UpdateServerStateProperty updateServerStateProperty;

    public UpdateServerStateRunner(CmdbClient cmdbClient, UpdateServerStateProperty updateServerStateProperty) {
        this.cmdbClient = cmdbClient;
        this.updateServerStateProperty = updateServerStateProperty;
    }

    @Override
    public void run() {
        log.info("[CMDB]:Start UpdateServerStateRunner, property:{}", updateServerStateProperty);
        String sn = updateServerStateProperty.getSerialNumber();
        HostStatus hostStatus = updateServerStateProperty.getHostStatus();
        // For example, ONLINE maps to WORKING_ONLINE; any value other than NEW, ONLINE or OFFLINE
        // gives null.
        ServerState serverState = OCP_HOST_STATUS_TO_CMDB_STATE_MAP.get(hostStatus.getValue());
        if (serverState != null) {
            // The app group argument is null here; only the state is passed.
            cmdbClient.updateServer(Collections.singletonList(sn), null, serverState);
        } else {
            log.info("[CMDB]:Unsupported host status:{}", hostStatus);
        }
    }
}

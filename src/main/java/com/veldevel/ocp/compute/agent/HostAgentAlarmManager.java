/*
 * Asks the host's agent, through a newly created agent executor, for the alarms it raised about
 * itself, logs their count and returns the list unchanged.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Fetches the alarms a host's agent raised about itself.
 */
@Slf4j
@Component
public class HostAgentAlarmManager {

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    public List<String> fetchAlarms(Long hostId) {
        List<String> alarms = remoteExecutorFactory.createAgentExecutor(hostId).getAgentAlarms();
        // If the executor returned a null list, the call to size() here would throw.
        log.info("Agent of host {} reports {} alarm(s)", hostId, alarms.size());
        return alarms;
    }
}

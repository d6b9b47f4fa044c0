/*
 * Declares marking an exporter address active or inactive for a task, and int-returning checks of
 * each state.
 */
package com.veldevel.ocp.service.facade;

import com.veldevel.ocp.monitor.model.OcpExporterAddr;

public interface OcpExporterStatusCheckService {

    void markActive(long taskId, OcpExporterAddr exporterId);

    void markInactive(long taskId, OcpExporterAddr exporterId);

    int checkActive(long targetId);

    int checkInactive();
}

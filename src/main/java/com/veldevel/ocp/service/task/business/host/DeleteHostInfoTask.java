/*
 * Removes a host's master data and credential access records, then takes the host offline in the
 * exporter service. A host id with no matching host is only logged, so running the task again
 * after the host is gone succeeds without doing anything. Rollback restores nothing.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.monitor.OcpExporterService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteHostInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Delete host info";
    }

    @Override
    public int getDefaultTimeout() {
        return 10;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        log.info("[DeleteHostInfoTask] begin");
        long hostId = ContextUtils.getHostId(c);
        HostService hostService = BeanUtils.getBean(HostService.class);
        Host host = hostService.findHost(hostId);
        if (host != null) {
            // Master data is deleted first; the exporter offline step then uses the id of the host
            // record loaded above.
            hostService.deleteHostMasterDataAndCredentialAccesses(hostId);
            OcpExporterService exporterService = BeanUtils.getBean(OcpExporterService.class);
            exporterService.offlineByHostId(host.getId());
        } else {
            log.info("Host info not exist, hostId={}", hostId);
        }
        log.info("[DeleteHostInfoTask] end");
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("[DeleteHostInfoTask] rollback do nothing");
        return c;
    }

}

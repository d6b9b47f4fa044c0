/*
 * Assigns CMDB servers, given by serial number, to an app group, as a Runnable. run returns early
 * on an empty serial list. Otherwise it makes sure the group exists in CMDB, then calls
 * updateServer with the serials, the group and a null state.
 */
package com.veldevel.ocp.service.cmdb.runner;

import com.google.common.collect.Lists;
import com.veldevel.ocp.service.cmdb.client.CmdbClient;
import com.veldevel.ocp.service.cmdb.model.AppGroup;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;
import com.veldevel.ocp.service.cmdb.model.UpdateAppGroupProperty;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
@Deprecated(forRemoval = true)
public class UpdateAppGroupRunner implements Runnable {

    private final CmdbClient cmdbClient;
    private final UpdateAppGroupProperty updateAppGroupProperty;

    public UpdateAppGroupRunner(CmdbClient cmdbClient, UpdateAppGroupProperty updateAppGroupProperty) {
        this.cmdbClient = cmdbClient;
        this.updateAppGroupProperty = updateAppGroupProperty;
    }

    @Override
    public void run() {
        log.info("[CMDB]:Start UpdateAppGroupRunner, property:{}", updateAppGroupProperty);
        List<String> serialNumbers = updateAppGroupProperty.getSerialNumbers();
        String appGroup = updateAppGroupProperty.getAppGroup();
        // Returns before any CMDB call, so no group is created for an empty batch.
        if (CollectionUtils.isEmpty(serialNumbers)) {
            log.warn("[CMDB]:Serial numbers list is empty");
            return;
        }
        // add app group if not exists
        createIfMissingAppGroup(cmdbClient.getCmdbConfig(), appGroup);
        cmdbClient.updateServer(serialNumbers, appGroup, null);
    }

    private void createIfMissingAppGroup(CmdbConfig config, String appGroup) {
        // Looks the group up by its single name; any returned match counts as existing.
        List<AppGroup> groups = cmdbClient.listAppGroupsByNameIn(Lists.newArrayList(appGroup));
        if (CollectionUtils.isEmpty(groups)) {
            // A new group takes its app, schema, pes and employee group names from the client's
            // CMDB config.
            cmdbClient.addAppGroup(appGroup, config.getAppName(), config.getSchemaName(), config.getPes(),
                    config.getEmployeeGroupNames());
        }
    }
}

/*
 * Builds a log restore source change from the standby's recorded primary tenant. The change
 * carries the primary's name, the primary's access points read live from it, network transport and
 * the requested delay in seconds.
 */
package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the change of a standby tenant's log restore source that sets its recovery delay: the
 * source stays its primary tenant, read over the network.
 */
@Component
public class StandbyRecoveryDelayInputBuilder {

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    public ChangeLogRestoreSourceInput buildChangeInput(ObTenantEntity standby, Long recoveryDelaySeconds) {
        ObTenantEntity primary = standby.getPrimaryTenant();
        // A standby without a recorded primary fails here with a message naming the standby,
        // before any accessor is created.
        Validate.notNull(primary, "standby tenant %s has no primary tenant", standby.getName());
        ChangeLogRestoreSourceInput input = new ChangeLogRestoreSourceInput();
        input.setLogTransportMode(LogTransportMode.NETWORK);
        input.setPrimaryTenant(primary.getName());
        // The access points come from an accessor of the primary tenant, so the primary must be
        // reachable when the input is built.
        input.setAccessPointList(obAccessorFactory.createObAccessor(primary.getId()).standby().getTenantAccessPoint());
        input.setRecoveryDelay(recoveryDelaySeconds);
        return input;
    }
}

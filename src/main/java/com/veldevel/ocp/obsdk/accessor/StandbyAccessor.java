package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;

import java.util.List;

/**
 * Primary/standby settings seen from one tenant.
 */
public interface StandbyAccessor {

    /**
     * Addresses on which this tenant takes SQL connections.
     */
    List<ObAccessPoint> getTenantAccessPoint();

    void changeLogRestoreSource(ChangeLogRestoreSourceInput input);

    /**
     * Throws when this standby tenant may not become primary now.
     */
    void verifySwitchoverToPrimary();

    void switchoverToPrimary();
}

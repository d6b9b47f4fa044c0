package com.veldevel.ocp.obops.tenant.constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log the outcome of each tenant sync goes to.
 */
public final class TenantSyncStatus {

    public static final Logger SyncTenant = LoggerFactory.getLogger("SyncTenant");

    private TenantSyncStatus() {
    }
}

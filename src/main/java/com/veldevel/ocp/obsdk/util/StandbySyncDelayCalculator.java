package com.veldevel.ocp.obsdk.util;

import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ScnWithTimestamp;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;

/**
 * How far a standby tenant lags behind the tenant it replays from, in milliseconds.
 *
 * <p>The standby stands at the time of its sync position. A PRIMARY source writes all the time, so
 * it stands at now; a source that is itself a standby (a cascade) stands at its own sync position.
 * The delay is never negative.
 */
public final class StandbySyncDelayCalculator {

    private StandbySyncDelayCalculator() {
    }

    public static long calculateByObTenantId(Long primaryObTenantId, Long standbyObTenantId,
            TenantOperator primaryOperator, TenantOperator standbyOperator, TenantRole primaryRole) {
        ScnWithTimestamp standby = standbyOperator.getSyncScnWithTimestamp(standbyObTenantId);
        long sourceUsec = TenantRole.STANDBY.equals(primaryRole)
                ? primaryOperator.getSyncScnWithTimestamp(primaryObTenantId).getTimestampUsec()
                : System.currentTimeMillis() * 1000;
        return delayMillis(sourceUsec, standby.getTimestampUsec());
    }

    public static long calculateByTenantName(String primaryTenantName, String standbyTenantName,
            TenantOperator primaryOperator, TenantOperator standbyOperator, TenantRole primaryRole) {
        ScnWithTimestamp standby = standbyOperator.getSyncScnWithTimestamp(standbyTenantName);
        long sourceUsec = TenantRole.STANDBY.equals(primaryRole)
                ? primaryOperator.getSyncScnWithTimestamp(primaryTenantName).getTimestampUsec()
                : System.currentTimeMillis() * 1000;
        return delayMillis(sourceUsec, standby.getTimestampUsec());
    }

    private static long delayMillis(long sourceUsec, long standbyUsec) {
        return Math.max(0L, (sourceUsec - standbyUsec) / 1000);
    }
}

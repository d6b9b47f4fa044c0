/*
 * Static checks run on a cluster before an operation. Each one hands its condition to require or
 * illegalArgs, together with an error code and message arguments. validateClusterStatusEquals and
 * checkNotReadOnly pass the cluster's name and its current value.
 */
package com.veldevel.ocp.obops.cluster.helper;

import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public final class ClusterValidateUtils {

    /**
     * Private, so the class is only used through its static methods.
     */
    private ClusterValidateUtils() {}

    public static void validateClusterStatusEquals(ObClusterEntity cluster, ObClusterStatus status) {
        // Compares by identity. A cluster whose status is null passes only when the expected
        // status is null too.
        require(cluster.getStatus() == status, ErrorCodes.OB_CLUSTER_STATUS_NOT_VALID,
                cluster.getName(), cluster.getStatus());
    }

    public static void checkNotReadOnly(ObClusterEntity cluster) {
        // Only DISABLED_WITH_READ_ONLY is rejected; any other sync status, null included, passes.
        require(cluster.getSyncStatus() != ObSyncStatus.DISABLED_WITH_READ_ONLY,
                ErrorCodes.OB_CLUSTER_SYNC_STATUS_INVALID, cluster.getName(), cluster.getSyncStatus());
    }

    /**
     * An empty order is accepted; otherwise it must name every zone of the cluster exactly once.
     */
    public static void checkZoneOrder(ObClusterEntity cluster, List<String> zoneOrder) {
        // A null list counts as empty, meaning no order was given.
        if (CollectionUtils.isEmpty(zoneOrder)) {
            return;
        }
        Set<String> zones = cluster.getZones().stream().map(ObZoneEntity::getName).collect(Collectors.toSet());
        // Both tests are needed. With zones {z1, z2}, the order [z1, z2, z2] gives the set {z1,
        // z2}, which equals the zones, but its size 3 is not 2. The order [z1, z1] fails on the
        // set test instead.
        illegalArgs(zoneOrder.size() == zones.size() && new HashSet<>(zoneOrder).equals(zones),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "zoneOrder");
    }
}

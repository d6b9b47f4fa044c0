/*
 * Classifies OBServer statuses as faulty and checks that a given server of a cluster still exists
 * with one of those statuses. When the check fails, the error carries the cluster id, the server
 * id, the list of expected statuses and the status actually found.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The set of OBServer statuses that SOP flows treat as faulty.
 */
public final class FaultyObserverUtils {

    private static final Set<ObServerStatus> FAULTY_STATUSES = EnumSet.of(
            ObServerStatus.UNAVAILABLE,
            ObServerStatus.DELETED,
            ObServerStatus.PROCESS_STOPPED);

    /**
     * Built once from the set in the enum's declaration order, joined with ", ", so the error text
     * always matches the set above.
     */
    private static final String EXPECTED_FAULTY_STATUSES = FAULTY_STATUSES.stream()
            .map(Enum::name)
            .collect(Collectors.joining(", "));

    private FaultyObserverUtils() {
    }

    public static boolean isFaultyStatus(ObServerStatus status) {
        // A null status yields false, since EnumSet.contains returns false for null.
        return FAULTY_STATUSES.contains(status);
    }

    public static void checkFaultyServerStillPresent(
            ClusterDaoManager clusterDaoManager, Long clusterId, Long serverId) {
        // serverId must be non-null, because the filter calls equals on it.
        ObServerEntity server = clusterDaoManager.nullSafeGetCluster(clusterId).getServers().stream()
                .filter(s -> serverId.equals(s.getId()))
                .findFirst()
                .orElse(null);
        // NOT_FOUND marks a server missing from the cluster, and UNKNOWN marks a server with a
        // null status.
        String actualStatus = server == null ? "NOT_FOUND"
                : server.getStatus() == null ? "UNKNOWN" : server.getStatus().toString();
        // The condition holds only when the server is present and its status is in the faulty set.
        ExceptionUtils.illegalArgs(server != null && isFaultyStatus(server.getStatus()),
                ErrorCodes.SOP_FAULTY_OBSERVER_STATUS_INVALID,
                clusterId, serverId, EXPECTED_FAULTY_STATUSES, actualStatus);
    }
}

/*
 * Waits after a cluster start until its root service has a leader. When automatic leader switching
 * is on, it also waits until that leader is in the sys tenant's single first-priority zone. run
 * polls with Retry.executeUntilWithTimeout. Each attempt drops the cluster's cached connectors,
 * opens a new root connection and calls checkRootServiceStart. Any exception counts as a failed
 * attempt. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.enums.PartitionRole;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootService;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.task.util.ConnectPropertyUtils;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class WaitRootServiceStartTask implements Subtask {

    @Override
    public String getName() {
        return "Wait root service start";
    }

    @Override
    public int getDefaultTimeout() {
        return 1200;
    }

    @Override
    public void cancel() {}

    @SneakyThrows
    @Override
    public Context run(Context context) {
        String clusterName = ContextUtils.getContextValue(context, ContextKey.CLUSTER_NAME);
        Retry.executeUntilWithTimeout(() -> {
                    try {
                        // Invalidating first makes each attempt build a new connection instead of
                        // reusing one cached under this cluster name.
                        ObConnectors.invalidate(clusterName);
                        ObOperator obOperator = getObOperator(context);
                        return checkRootServiceStart(obOperator);
                    } catch (Exception ex) {
                        // Exceptions are logged and turned into false, so an unreachable cluster
                        // keeps the loop polling until the ten-minute bound rather than ending it
                        // early.
                        log.error("wait root service start failed: {}", ex.getMessage());
                    }
                    return false;
                },
                rootServiceStart -> rootServiceStart,
                5,
                Duration.ofMinutes(10));
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    private ObOperator getObOperator(Context context) {
        ConnectProperties connectProperties = ConnectPropertyUtils.buildRootConnectProperties(context);
        connectProperties = connectProperties.withPassword("");
        return ObOperators.newObOperator(connectProperties);
    }

    /**
     * A missing enable_auto_leader_switch counts as disabled. Only when it equals True, ignoring
     * case, is the leader's zone also checked against the sys tenant's unique first-priority zone.
     */
    private boolean checkRootServiceStart(ObOperator obOperator) {
        ParameterOperator parameter = obOperator.parameter();
        Optional<ObParameter> autoSwitchParam =
                parameter.getClusterParameter("enable_auto_leader_switch").stream().findFirst();
        boolean autoSwitch = autoSwitchParam.map(p -> p.getValue().equalsIgnoreCase("True")).orElse(false);

        String firstPriorityZone = null;
        if (autoSwitch) {
            ObTenant tenant = obOperator.tenant().getTenant("sys");
            // When there is no unique first-priority zone, this stays null, which turns off the
            // zone check below.
            firstPriorityZone = getUniqueFirstPriorityZone(tenant.getPrimaryZone()).orElse(null);
        }
        List<RootService> rootServices = obOperator.cluster().listRootService();
        // This is the first root service whose role is LEADER, or null when none is elected yet.
        RootService leader = rootServices.stream()
                .filter(rs -> PartitionRole.LEADER.equals(rs.getRole()))
                .findFirst()
                .orElse(null);
        // Example: auto switch is on and the sys primary zone is z1;z2. A leader in Z1 passes
        // because the comparison ignores case. A leader in z2 fails, and the loop polls again.
        return leader != null && (firstPriorityZone == null || leader.getZone().equalsIgnoreCase(firstPriorityZone));
    }

    /**
     * Takes the first semicolon-separated priority level and returns its zone only when that level
     * names exactly one zone. So z1;z2,z3 gives z1, and z1,z2;z3 gives empty. Null, empty and
     * RANDOM in any case also give empty.
     */
    public static Optional<String> getUniqueFirstPriorityZone(String primaryZone) {
        if (StringUtils.isEmpty(primaryZone) || "RANDOM".equalsIgnoreCase(primaryZone)) {
            return Optional.empty();
        }
        String[] firstPriorityZones = primaryZone.split(";")[0].split(",");
        return firstPriorityZones.length == 1 ? Optional.of(firstPriorityZones[0]) : Optional.empty();
    }
}

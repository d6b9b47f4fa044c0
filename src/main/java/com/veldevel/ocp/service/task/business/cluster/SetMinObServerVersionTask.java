/*
 * Subtask that sets the cluster parameter min_observer_version, but only when the target version
 * is before 2.0.0. It parses MIX_RPM_NAMES into a map of RPM names and takes the version from one
 * of them. For older versions it writes that short version through a parameter operator for the
 * cluster; for 2.0.0 and later it only logs. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetMinObServerVersionTask implements Subtask {

    private static String MIN_OBSERVER_VERSION = "min_observer_version";

    @Override
    public String getName() {
        return "Set min observer version";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String mixRpmNames = ContextUtils.getContextValue(context, ContextKey.MIX_RPM_NAMES);
        // MIX_RPM_NAMES holds a serialized map of RPM names. A missing or empty map fails the
        // require check with COMMON_ILLEGAL_ARGUMENT.
        Map<String, String> zone2Rpms = MapUtils.toMap(mixRpmNames, String.class, String.class);
        ExceptionUtils.require(org.apache.commons.collections4.MapUtils.isNotEmpty(zone2Rpms),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "MIX_RPM_NAMES");
        // Only one RPM name, the first value the map yields, decides the version. The other values
        // are not checked.
        String rpmName = zone2Rpms.values().stream().findFirst().orElse(null);
        ObVersion obVersion = RpmParser.getObVersion(rpmName);

        // The comparison uses short versions: a short version "1.4.79" would be written to the
        // parameter, while "2.2.77" is only logged.
        if (ObSdkUtils.versionBefore(obVersion.getShortVersion(), "2.0.0")) {
            setMinObServerVersion(clusterId, obVersion.getShortVersion());
        } else {
            log.info("target version {} is after 2.0.0, no need to set min observer version",
                    obVersion.getShortVersion());
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }

    /**
     * A parameter operator is created for the cluster id on each call, and the value is set at
     * cluster level.
     */
    private void setMinObServerVersion(Long clusterId, String obVersion) {
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ParameterOperator operator = userObOperatorFactory.createParameterOperator(clusterId);
        operator.setClusterParameter(MIN_OBSERVER_VERSION, obVersion);
    }
}

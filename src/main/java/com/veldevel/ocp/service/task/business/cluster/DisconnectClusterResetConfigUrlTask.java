/*
 * Reuses the SetConfigUrlTask step for a standby cluster after it has been disconnected, changing
 * only where the cluster name and the connection come from. The name is read from
 * DISCONNECT_NEW_CLUSTER_NAME, and the operator connects directly to the cluster given by
 * CLUSTER_ID.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import org.apache.commons.lang3.Validate;

public class DisconnectClusterResetConfigUrlTask extends SetConfigUrlTask {

    @Override
    public String getName() {
        return "Reset config url";
    }

    @Override
    public String getClusterName(Context context) {
        return ContextUtils.getContextValue(context, ContextKey.DISCONNECT_NEW_CLUSTER_NAME);
    }

    @Override
    public ObOperator getObOperator(Context context) {
        String clusterIdStr = ContextUtils.getContextValue(context, ContextKey.CLUSTER_ID);
        // CLUSTER_ID is read as a string and parsed, so a missing value fails here and a
        // non-numeric one fails in parseLong.
        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        return userObOperatorFactory.createObOperator(clusterId, ConnectionMode.DIRECT);
    }

}

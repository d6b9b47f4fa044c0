/*
 * Resets a cluster's config URL by reusing the SetConfigUrlTask flow. Only the operator source
 * differs: it is built from CLUSTER_ID over a DIRECT connection.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ResetConfigUrlTask extends SetConfigUrlTask {

    @Override
    public String getName() {
        return "Reset config url";
    }

    @Override
    public ObOperator getObOperator(Context context) {
        // The id is read as a string. Validate.notNull fails on a missing id, and Long.parseLong
        // throws NumberFormatException on a value that is not numeric.
        String clusterIdStr = ContextUtils.getContextValue(context, ContextKey.CLUSTER_ID);
        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        return userObOperatorFactory.createObOperator(clusterId, ConnectionMode.DIRECT);
    }


}

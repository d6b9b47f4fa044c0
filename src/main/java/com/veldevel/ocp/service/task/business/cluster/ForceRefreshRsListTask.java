/*
 * Refreshes the root service list of a cluster unconditionally, reusing UpdateRsListTask but
 * overriding its update check and the way the operator is obtained, which here comes from
 * SystemObOperatorFactory.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ForceRefreshRsListTask extends UpdateRsListTask {

    @Override
    public String getName() {
        return "Force Refresh root service list";
    }

    @Override
    public boolean needUpdate(ObClusterEntity entity) {
        // Returns true for every entity, so the entity's state is never consulted.
        return true;
    }

    @Override
    public ObOperator getObOperator(Context context) {
        // Both the CLUSTER_ID and CLUSTER_IDS keys are passed to the context lookup.
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        // A null id throws NullPointerException here; an empty one passes and fails in parseLong
        // instead.
        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        SystemObOperatorFactory systemObOperatorFactory = BeanUtils.getBean(SystemObOperatorFactory.class);
        return systemObOperatorFactory.createObOperator(clusterId);
    }
}

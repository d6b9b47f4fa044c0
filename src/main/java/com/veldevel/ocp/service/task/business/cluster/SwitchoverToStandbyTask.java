/*
 * Demotes the cluster named by PRIMARY_CLUSTER_ID to standby through its cluster operator,
 * skipping the call when it already reports the standby role. Rollback switches that same cluster
 * back to primary unless it already is primary, and only then records the PRIMARY type in the
 * metadata store. run itself never writes the type.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.enums.ClusterRole;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class SwitchoverToStandbyTask implements Subtask {

    @Override
    public String getName() {
        return "Switchover to standby";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.PRIMARY_CLUSTER_ID.getValue());

        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);

        log.info("begin to switchover primary cluster to standby, primary clusterId={}", clusterId);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        ObCluster obCluster = operator.getCluster();
        // Case-sensitive string match on the role; a null role does not match, so the switchover
        // is issued.
        if (StringUtils.equals(ClusterRole.STANDBY.toString(), obCluster.getClusterRole())) {
            log.info("target cluster has already been standby");
        } else {
            log.info("switchover to standby");
            operator.switchoverToStandby();
        }
        log.info("switchover to standby finished");

        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Reads the same id as run and validates it the same way before anything is changed.
        String clusterIdStr = context.get(ContextKey.PRIMARY_CLUSTER_ID.getValue());

        Validate.notNull(clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);

        log.info("begin to rollback, primary clusterId={}", clusterId);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        ObCluster obCluster = operator.getCluster();
        // When the cluster already reports primary, the stored type is left as it is.
        if (StringUtils.equals(ClusterRole.PRIMARY.toString(), obCluster.getClusterRole())) {
            log.info("target cluster has already been primary");
        } else {
            log.info("switchover back to primary");
            operator.switchoverToPrimary();

            // Written only after switchoverToPrimary returns; if that call throws, the type is not
            // updated.
            updateClusterType(clusterDaoManager, clusterId, ObClusterType.PRIMARY);
        }

        log.info("rollback finished");
        return context;
    }

    /**
     * Reads the entity, changes only its type and saves the whole entity back.
     */
    private void updateClusterType(ClusterDaoManager clusterDaoManager, Long clusterId, ObClusterType type) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        clusterEntity.setType(type);
        clusterDaoManager.save(clusterEntity);
    }

}

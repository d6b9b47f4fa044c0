/*
 * Registers a shared object-storage destination for one zone of a cluster and waits until the
 * cluster reports it. Connection details come from the cluster's metadb record: the object storage
 * reference in its attributes JSON and the object storage secret in its credential.
 * SharedStorageDestParamBuilder turns these into path, access info and attribute strings. It is
 * the inverse of DropSharedStorageDestTask, and each task's rollback runs the other's run.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.task.business.cluster.helper.SharedStorageDestParamBuilder;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class AddSharedStorageDestTask implements Subtask {

    @Override
    public String getName() {
        return "Add shared storage dest";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        // step 1: get necessary info
        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = context.get(ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
        Validate.notEmpty(zoneName, "zone name is empty");

        // step 2: check existence (idempotency)
        ClusterOperator clusterOperator = Beans.userObOperatorFactory().createClusterOperator(clusterId);
        // Returning early when the destination already exists lets run be repeated, including as
        // Drop's rollback, without adding it twice.
        if (clusterOperator.existsZoneStorage(zoneName)) {
            log.info("shared storage dest already exists for zone {}, skip", zoneName);
            return context;
        }

        // step 3: build params and add
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        ObjectStorageRef ref = ClusterAttributes.from(cluster.getAttributesJson()).getObjectStorageRef();
        ObjectStorageSecret secret = Beans.credentialService().getCredential(cluster.getCredentialId())
                .getObjectStorageSecret();
        String path = SharedStorageDestParamBuilder.buildAddPath(secret, ref);
        String accessInfo = SharedStorageDestParamBuilder.buildAccessInfo(secret);
        String attribute = SharedStorageDestParamBuilder.buildAttribute(ref);
        log.info("add shared storage dest for zone {}, path: {}, attribute: {}", zoneName, path, attribute);
        // The add call is followed by a retried existence check, and the destination counts as
        // confirmed only once existsZoneStorage returns true.
        clusterOperator.addSharedStorageDest(path, accessInfo, attribute, zoneName);

        // step 4: confirm with retry
        Retry.executeUntilWithLimit(
                () -> clusterOperator.existsZoneStorage(zoneName),
                Boolean.TRUE::equals, 3, 30);
        log.info("shared storage dest for zone {} confirmed", zoneName);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("begin to rollback add shared storage dest");
        // Rollback drops the zone's destination through DropSharedStorageDestTask, which itself
        // skips when none exists, so a run that failed before adding leaves nothing to undo.
        return new DropSharedStorageDestTask().run(context);
    }

}

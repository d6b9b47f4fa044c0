/*
 * Removes the shared object-storage destination of one zone and waits until the cluster no longer
 * reports it. The drop path is built by SharedStorageDestParamBuilder from the cluster's object
 * storage reference and credential secret. Unlike the add, no access info or attribute is sent.
 * Rollback re-adds the destination by running AddSharedStorageDestTask.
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
public class DropSharedStorageDestTask implements Subtask {

    @Override
    public String getName() {
        return "Drop shared storage dest";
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
        // A zone with no destination is skipped, so running twice, or as Add's rollback after a
        // failed add, makes no drop call.
        if (!clusterOperator.existsZoneStorage(zoneName)) {
            log.info("no shared storage dest found for zone {}, skip drop", zoneName);
            return context;
        }

        // step 3: build params and drop
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        ObjectStorageRef ref = ClusterAttributes.from(cluster.getAttributesJson()).getObjectStorageRef();
        ObjectStorageSecret secret = Beans.credentialService().getCredential(cluster.getCredentialId())
                .getObjectStorageSecret();
        String path = SharedStorageDestParamBuilder.buildDropPath(secret, ref);
        log.info("drop shared storage dest for zone {}, path: {}", zoneName, path);
        // Once the drop call returns, Retry re-checks existsZoneStorage and accepts only a true
        // result of the negated check, meaning the destination is gone.
        clusterOperator.dropSharedStorageDest(path, zoneName);

        // step 4: confirm with retry
        Retry.executeUntilWithLimit(
                () -> !clusterOperator.existsZoneStorage(zoneName),
                Boolean.TRUE::equals, 3, 30);
        log.info("shared storage dest for zone {} confirmed dropped", zoneName);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("begin to rollback drop shared storage dest, re-add it back");
        // The re-add reads the current cluster attributes and credential, and Add skips when the
        // destination still exists, for instance when the drop never happened.
        return new AddSharedStorageDestTask().run(context);
    }

}

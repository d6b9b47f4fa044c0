/*
 * Supplies PrepareClusterStatusTask with the statuses for enabling SSL: former RUNNING, work
 * SSL_ENABLING, and RUNNING again as the target. Its rollback adds a certificate-group step that
 * runs before the base rollback.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * for enable ob cluster ssl
 *
 */
@Slf4j
public class PrepareEnableObClusterSSLTask extends PrepareClusterStatusTask {

    @Override
    public String getName() {
        return "Prepare enable ob cluster ssl authentication";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.SSL_ENABLING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    public Context rollback(Context context) {
        String certificateGroupId = context.get(ContextKey.CERTIFICATE_GROUP_ID);
        // This step only runs when a CERTIFICATE_GROUP_ID was recorded; a null or empty value
        // skips straight to the base rollback.
        if (StringUtils.isNotEmpty(certificateGroupId)) {
            log.info("Delete cluster certificate group:{}", certificateGroupId);
            Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
            // Passes the recorded group id to updateClusterCertificateGroup for the cluster under
            // CLUSTER_ID.
            Beans.clusterDaoManager().updateClusterCertificateGroup(clusterId, Long.parseLong(certificateGroupId));
        }

        // The base rollback runs after the certificate step. A NumberFormatException from parsing
        // the group id stops it from running at all.
        super.rollback(context);

        return context;
    }
}

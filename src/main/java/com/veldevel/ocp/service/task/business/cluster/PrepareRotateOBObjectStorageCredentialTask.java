/*
 * Supplies PrepareClusterStatusTask with the statuses for rotating the object storage credential:
 * former RUNNING, work AK_ROTATING, and RUNNING again as the target.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

public class PrepareRotateOBObjectStorageCredentialTask extends PrepareClusterStatusTask {

    @Override
    public String getName() {
        return "Prepare rotate OB object storage credential";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.AK_ROTATING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }

}

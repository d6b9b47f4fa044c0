/*
 * Records the package operating system found under OPERATING_SYSTEM in the context on the obproxy
 * cluster. It loads the cluster through ObproxyService, sets the value and saves it back. An empty
 * or missing value leaves the cluster untouched.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obproxyops.ObproxyService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateObProxyClusterOperatingSystemTask implements Subtask {
    private static final Logger log = LoggerFactory.getLogger(UpdateObProxyClusterOperatingSystemTask.class);

    @Override
    public String getName() {
        return "Update OB Proxy cluster operating system";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        String packageOperatingSystem = context.get(ContextKey.OPERATING_SYSTEM.getValue());
        if (StringUtils.isNotEmpty(packageOperatingSystem)) {
            ObproxyService obproxyService = BeanUtils.getBean(ObproxyService.class);
            // The cluster id comes only from OBPROXY_CLUSTER_ID, not from any id list.
            Long obproxyClusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
            ObproxyClusterEntity obproxyClusterEntity = obproxyService.nullSafeGetCluster(obproxyClusterId);
            obproxyClusterEntity.setPackageOperatingSystem(packageOperatingSystem);
            log.info("Begin to update obproxy cluster {} operating system to {}", obproxyClusterId, packageOperatingSystem);
            obproxyService.saveObproxyCluster(obproxyClusterEntity);
        }
        return context;
    }

    @Override
    public Context rollback(Context ctx) {
        // The previous operating system value is never kept in the context, so rollback cannot
        // restore it and leaves the new value in place.
        log.info("don't know initial status, do nothing on rollback");
        return ctx;
    }

    @Override
    public void cancel() {

    }
}

/*
 * Builds an ObPath holding install, run, data and log paths plus the disk path style, from one of
 * three sources: task context values, ClusterAttributes, or a cluster entity. For a cluster
 * entity, the attributes JSON is parsed first and then handed to the ClusterAttributes variant, so
 * the two produce the same mapping.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;

public class ObPathHelper {

    /**
     * Reads five separate context keys; each value read is passed unchanged to the builder.
     */
    public static ObPath getObPathFromContext(Context context) {
        String installPath = ContextUtils.getContextValue(context, ContextKey.OB_INSTALL_PATH);
        String runPath = ContextUtils.getContextValue(context, ContextKey.OB_RUN_PATH);
        String dataDiskPath = ContextUtils.getContextValue(context, ContextKey.OB_DATA_DISK_PATH);
        String logDiskPath = ContextUtils.getContextValue(context, ContextKey.OB_LOG_DISK_PATH);
        String diskPathStyle = ContextUtils.getContextValue(context, ContextKey.OB_DISK_PATH_STYLE);
        return ObPath.builder()
                .installPath(installPath)
                .runPath(runPath)
                .dataPath(dataDiskPath)
                .logPath(logDiskPath)
                .diskPathStyle(diskPathStyle)
                .build();
    }

    public static ObPath getObPathFromClusterAttributes(ClusterAttributes clusterAttributes) {
        return ObPath.builder()
                .installPath(clusterAttributes.getInstallPath())
                .runPath(clusterAttributes.getRunPath())
                .dataPath(clusterAttributes.getDataDiskPath())
                .logPath(clusterAttributes.getLogDiskPath())
                .diskPathStyle(Standard.nullable(clusterAttributes.getDiskPathStyle(), Enum::toString))
                .build();
    }

    public static ObPath getObPathFromClusterEntity(ObClusterEntity clusterEntity) {
        // The entity keeps its attributes as JSON; ClusterAttributes.from parses it before the
        // shared mapping runs.
        ClusterAttributes clusterAttributes = ClusterAttributes.from(clusterEntity.getAttributesJson());
        return getObPathFromClusterAttributes(clusterAttributes);
    }

}

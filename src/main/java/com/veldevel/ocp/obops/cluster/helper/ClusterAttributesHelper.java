/*
 * Copies cluster attributes into a task Context as strings and rebuilds them from one, so tasks
 * can pass attributes along as plain key-value pairs. Writing skips null attributes. Reading maps
 * a missing or blank value back to null, so writing and then reading gives the same attributes
 * back. The JSON overloads only parse the attributes before doing the same work.
 */
package com.veldevel.ocp.obops.cluster.helper;

import com.veldevel.ocp.common.lang.pattern.Standard;
import com.veldevel.ocp.core.constant.ob.cluster.DiskPathStyle;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;

import org.apache.commons.lang3.StringUtils;

/**
 * Moves a cluster's attributes in and out of a task context: the paths, the disk path style and
 * the run user under their context keys, the ports under "ob_sql_port" and "ob_svr_port".
 */
public class ClusterAttributesHelper {

    /**
     * The ports are kept under plain string keys rather than ContextKey entries, and stored as
     * decimal text.
     */
    public static final String SQL_PORT_KEY = "ob_sql_port";

    public static final String SVR_PORT_KEY = "ob_svr_port";

    public static void putAttributesInContext(Context context, String attributesJson) {
        putAttributesInContext(context, ClusterAttributes.from(attributesJson));
    }

    /**
     * A null attribute is never written, so it does not overwrite a value the context already
     * holds under that key.
     */
    public static void putAttributesInContext(Context context, ClusterAttributes attributes) {
        putIfNotNull(context, ContextKey.OB_INSTALL_PATH.getValue(), attributes.getInstallPath());
        putIfNotNull(context, ContextKey.OB_RUN_PATH.getValue(), attributes.getRunPath());
        putIfNotNull(context, ContextKey.OB_DATA_DISK_PATH.getValue(), attributes.getDataDiskPath());
        putIfNotNull(context, ContextKey.OB_LOG_DISK_PATH.getValue(), attributes.getLogDiskPath());
        // The style is stored by enum name and read back with DiskPathStyle.valueOf, so the stored
        // text must be a constant's exact name.
        putIfNotNull(context, ContextKey.OB_DISK_PATH_STYLE.getValue(),
                Standard.nullable(attributes.getDiskPathStyle(), Enum::name));
        putIfNotNull(context, ContextKey.OB_RUN_USER.getValue(), attributes.getOperatingSystemUser());
        putIfNotNull(context, SQL_PORT_KEY, Standard.nullable(attributes.getSqlPort(), String::valueOf));
        putIfNotNull(context, SVR_PORT_KEY, Standard.nullable(attributes.getSvrPort(), String::valueOf));
    }

    public static ClusterAttributes getClusterAttributesFromContext(Context context) {
        ClusterAttributes attributes = new ClusterAttributes();
        attributes.setInstallPath(context.get(ContextKey.OB_INSTALL_PATH));
        attributes.setRunPath(context.get(ContextKey.OB_RUN_PATH));
        attributes.setDataDiskPath(context.get(ContextKey.OB_DATA_DISK_PATH));
        attributes.setLogDiskPath(context.get(ContextKey.OB_LOG_DISK_PATH));
        String style = context.get(ContextKey.OB_DISK_PATH_STYLE);
        // An empty or missing style becomes null. Any other text that matches no constant makes
        // valueOf throw IllegalArgumentException.
        attributes.setDiskPathStyle(StringUtils.isEmpty(style) ? null : DiskPathStyle.valueOf(style));
        attributes.setOperatingSystemUser(context.get(ContextKey.OB_RUN_USER));
        // trimToNull turns a missing or all-space value into null and strips padding, so " 2881 "
        // reads as 2881. A non-numeric value makes Integer.valueOf throw NumberFormatException.
        attributes.setSqlPort(Standard.nullable(StringUtils.trimToNull(context.get(SQL_PORT_KEY)), Integer::valueOf));
        attributes.setSvrPort(Standard.nullable(StringUtils.trimToNull(context.get(SVR_PORT_KEY)), Integer::valueOf));
        return attributes;
    }

    public static ClusterAttributes getClusterAttributesFromObCluster(ObClusterEntity cluster) {
        return ClusterAttributes.from(cluster.getAttributesJson());
    }

    private static void putIfNotNull(Context context, String key, String value) {
        if (value != null) {
            context.put(key, value);
        }
    }
}

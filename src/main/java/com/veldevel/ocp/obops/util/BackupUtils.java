package com.veldevel.ocp.obops.util;

import com.veldevel.ocp.backup.enums.BackupStorageType;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.obops.tenant.model.BackupConfig;
import com.veldevel.ocp.obops.tenant.model.ObjectStorageSecretModel;

/**
 * Backup destinations as a cluster takes them: the url, and for object storage the access
 * parameters after a "?", e.g. "oss://bucket/t1/log?host=e&access_id=k&access_key=s". Each pair is
 * (data destination, log destination).
 */
public final class BackupUtils {

    private BackupUtils() {}

    /**
     * The destinations of the config's data and log urls; withAccessKey leaves out the access key
     * when false.
     */
    public static Pair<String, String> formatBackupStorage(BackupConfig config, boolean withAccessKey) {
        return Pair.of(toDestination(config.getDataBackupUrl(), config, withAccessKey),
                toDestination(config.getLogBackupUrl(), config, withAccessKey));
    }

    /**
     * The destinations to restore from when the config names its urls itself (custom storage).
     */
    public static Pair<String, String> formatRestoreBackupStorage(BackupConfig config) {
        return formatBackupStorage(config, true);
    }

    /**
     * The destinations to restore from when the backups lie under the config's storage url, in
     * the path of the tenant: "{storageUrl}/{cluster}/{obClusterId}/{tenant}_{obTenantId}/data" and
     * ".../log".
     */
    public static Pair<String, String> formatRestoreBackupStorage(BackupConfig config, McObTenant tenant,
            Long obClusterId) {
        String base = getTenantBackupPath(config.getStorageUrl(), tenant.getClusterName(), obClusterId,
                tenant.getTenantName(), tenant.getObTenantId());
        return Pair.of(toDestination(base + "/data", config, true), toDestination(base + "/log", config, true));
    }

    /**
     * The url without the access parameters.
     */
    public static String getBareUrl(String destination, BackupStorageType storageType) {
        if (destination == null || storageType == null || !storageType.isObjectStorage()) {
            return destination;
        }
        int query = destination.indexOf('?');
        return query < 0 ? destination : destination.substring(0, query);
    }

    private static String getTenantBackupPath(String storageUrl, String clusterName, Long obClusterId,
            String tenantName, Long obTenantId) {
        String root = storageUrl.endsWith("/") ? storageUrl.substring(0, storageUrl.length() - 1) : storageUrl;
        return String.join("/", root, clusterName, String.valueOf(obClusterId), tenantName + "_" + obTenantId);
    }

    private static String toDestination(String url, BackupConfig config, boolean withAccessKey) {
        if (url == null || config.getBackupStorageType() == null || !config.getBackupStorageType().isObjectStorage()) {
            return url;
        }
        ObjectStorageSecretModel secret = config.getOssSecretModel();
        StringBuilder destination = new StringBuilder(url).append("?host=").append(secret.getEndpoint())
                .append("&access_id=").append(secret.getAccessKeyId());
        if (withAccessKey) {
            destination.append("&access_key=").append(secret.getAccessKeySecret());
        }
        return destination.toString();
    }
}

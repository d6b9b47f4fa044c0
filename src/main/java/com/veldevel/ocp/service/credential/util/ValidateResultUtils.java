/*
 * Marks a credential validation item as neither valid nor existing and stores a localized reason,
 * one method per failure kind. Each method changes the item it is given and returns that same
 * item. All of them read names from its ObJdbcSecret, so the item must carry one.
 */
package com.veldevel.ocp.service.credential.util;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.model.credential.CredentialValidateItem;
import com.veldevel.ocp.core.util.BeanUtils;

public class ValidateResultUtils {

    public static CredentialValidateItem obClusterNotExists(CredentialValidateItem item) {
        item.setValid(false);
        item.setExists(false);
        String message = i18nMessage(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND, item.getObJdbcSecret().getClusterName());
        item.setValidationInfo(message);
        return item;
    }

    public static CredentialValidateItem tenantNotExists(CredentialValidateItem item) {
        item.setValid(false);
        item.setExists(false);
        String clusterName = item.getObJdbcSecret().getClusterName();
        String tenantName = item.getObJdbcSecret().getTenantName();
        String message = i18nMessage(ErrorCodes.OB_TENANT_NAME_NOT_FOUND, clusterName, tenantName);
        item.setValidationInfo(message);
        return item;
    }

    /**
     * The first message argument joins tenant and cluster, so tenant t1 in cluster c1 gives
     * "t1@c1", followed by the username; ConnectionValidationUtils formats the same error code
     * with an IP and username instead.
     */
    public static CredentialValidateItem clusterConnectFailed(CredentialValidateItem item) {
        item.setValid(false);
        item.setExists(false);
        String clusterName = item.getObJdbcSecret().getClusterName();
        String tenantName = item.getObJdbcSecret().getTenantName();
        String username = item.getObJdbcSecret().getUsername();
        String message = i18nMessage(ErrorCodes.PROFILE_CREDENTIAL_CONNECT_FAILED,
                tenantName + "@" + clusterName, username);
        item.setValidationInfo(message);
        return item;
    }

    /**
     * Like obClusterNotExists but with the binlog error code; the cluster name still comes from
     * the JDBC secret, as it does in proxyClusterNotExist below.
     */
    public static CredentialValidateItem binlogClusterNotExist(CredentialValidateItem item) {
        item.setValid(false);
        item.setExists(false);
        String clusterName = item.getObJdbcSecret().getClusterName();
        String message = i18nMessage(ErrorCodes.BINLOG_CLUSTER_NAME_NOT_FOUND, clusterName);
        item.setValidationInfo(message);
        return item;
    }

    public static CredentialValidateItem proxyClusterNotExist(CredentialValidateItem item) {
        item.setValid(false);
        item.setExists(false);
        String clusterName = item.getObJdbcSecret().getClusterName();
        String message = i18nMessage(ErrorCodes.OBPROXY_CLUSTER_NAME_NOT_EXISTS, clusterName);
        item.setValidationInfo(message);
        return item;
    }

    /**
     * Fetches I18nService from the bean context on every call and forwards the arguments to
     * getLocalizedMessage in the order given.
     */
    private static String i18nMessage(ErrorCode code, Object... args) {
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        return i18nService.getLocalizedMessage(code, args);
    }

}

package com.veldevel.ocp.service.profile.exception;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * No credential is stored for a database user that is asked for.
 */
public class CredentialMissingException extends NotFoundException {

    public CredentialMissingException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    /**
     * cluster: the cluster's name or id.
     */
    public static CredentialMissingException ob(String cluster, String tenantName, String username) {
        return new CredentialMissingException(ErrorCodes.IAM_CREDENTIAL_NOT_FOUND, "OB",
                username + "@" + tenantName + "#" + cluster);
    }
}

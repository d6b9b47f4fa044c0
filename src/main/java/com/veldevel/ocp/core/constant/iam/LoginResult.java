package com.veldevel.ocp.core.constant.iam;

/**
 * Result of a login attempt: success, or why it failed.
 */
public enum LoginResult {
    SUCCESS,
    BAD_CREDENTIALS,
    ACCOUNT_LOCKED,
}

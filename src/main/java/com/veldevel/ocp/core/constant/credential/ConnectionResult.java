package com.veldevel.ocp.core.constant.credential;

/**
 * Outcome of validating a credential against its target.
 */
public enum ConnectionResult {
    SUCCESS,
    CONNECT_FAILED,
    HOST_NOT_EXISTS,
    LOCAL_PRIVATE_KEY_FAILED,
    KEYSTORE_FETCH_FAILED,
}

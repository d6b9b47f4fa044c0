package com.veldevel.ocp.core.constant.credential;

/**
 * How an SSH credential authenticates: a password, a private key given with the credential, or
 * a private key file on the server's own host.
 */
public enum SshType {
    PASSWORD,
    PRIVATE_KEY,
    LOCAL_PRIVATE_KEY,
}

package com.veldevel.ocp.common.auth.http;

/**
 * HTTP authentication scheme of an agent credential.
 */
public enum HttpAuthType {
    DIGEST
}

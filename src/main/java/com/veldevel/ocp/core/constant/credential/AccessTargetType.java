package com.veldevel.ocp.core.constant.credential;

/**
 * What a credential gives access to.
 */
public enum AccessTargetType {
    HOST,
    OB,
    OB_PROXY,
    AGENT,
    KEYSTORE,
    BINLOG_SERVICE,
    PROMETHEUS,
    OBJECT_STORAGE,
    SLS,
    ES,
    KMS,
}

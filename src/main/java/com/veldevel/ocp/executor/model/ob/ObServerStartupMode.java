package com.veldevel.ocp.executor.model.ob;

/**
 * How an observer process is started: as usual, read-only, or on shared storage.
 */
public enum ObServerStartupMode {
    NORMAL,
    READONLY,
    SHARED_STORAGE,
}

package com.veldevel.ocp.service.dataclean;

/**
 * The database a cleaned table lives in.
 */
public enum DataSourceType {
    META,
    MONITOR,
    UNKNOWN
}

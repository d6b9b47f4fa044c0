package com.veldevel.ocp.obsdk.enums;

/**
 * Privileges on one database (MySQL mode).
 */
public enum DbPrivType {
    SELECT,
}

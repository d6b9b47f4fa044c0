package com.veldevel.ocp.obsdk.enums;

/**
 * Privileges on one object (Oracle mode).
 */
public enum ObjectPrivilegeType {
    SELECT,
}

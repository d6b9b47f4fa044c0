package com.veldevel.ocp.obsdk.enums;

/**
 * Global privileges of a MySQL-mode tenant.
 */
public enum MysqlGlobalPrivilege implements GlobalPrivilege {
    SELECT,
    ;

    @Override
    public OracleSystemPrivilege asOracle() {
        return null;
    }
}

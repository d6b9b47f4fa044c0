package com.veldevel.ocp.obsdk.enums;

/**
 * System privileges of an Oracle-mode tenant; the SQL text is the name with blanks.
 */
public enum OracleSystemPrivilege implements GlobalPrivilege {
    CREATE_SESSION,
    SELECT_ANY_TABLE,
    SELECT_ANY_DICTIONARY,
    SELECT_ANY_SEQUENCE,
    ;

    @Override
    public OracleSystemPrivilege asOracle() {
        return this;
    }
}

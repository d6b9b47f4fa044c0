package com.veldevel.ocp.obsdk.enums;

/**
 * A privilege over the whole tenant, in the form of either mode.
 */
public interface GlobalPrivilege {

    /**
     * The Oracle system privilege this stands for; null when it has no Oracle form.
     */
    OracleSystemPrivilege asOracle();
}

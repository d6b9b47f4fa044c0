/*
 * Lists four Prometheus integration operations, with a check that picks out CREATE and DELETE.
 */
package com.veldevel.ocp.service.integration.enums;

public enum PrometheusIntegrationOpType {

    CREATE,

    UPDATE,

    DELETE,

    UPDATE_AUTH_PASSWD,
    ;

    public static boolean createAndDelete(PrometheusIntegrationOpType opType) {
        // Uses == so a null opType returns false instead of throwing.
        return CREATE == opType || DELETE == opType;
    }
}

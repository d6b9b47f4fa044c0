package com.veldevel.ocp.alarm.constants;

/**
 * Label values used when what an alarm is about cannot be found.
 */
public final class AlarmConstants {

    /**
     * The ob_cluster_id label of a cluster that is not found.
     */
    public static final Long CLUSTER_NOT_FOUND_LABEL_ID_VALUE = -1L;

    /**
     * The ob_tenant_id label of a tenant that is not found.
     */
    public static final Long TENANT_NOT_FOUND_LABEL_ID_VALUE = -1L;

    private AlarmConstants() {}
}

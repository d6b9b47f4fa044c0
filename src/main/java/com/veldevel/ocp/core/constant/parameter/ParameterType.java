package com.veldevel.ocp.core.constant.parameter;

/**
 * Group of agent configuration parameters. Each group has one collection pipeline, switched by a
 * status parameter.
 */
public enum ParameterType {
    SQL_AUDIT("monagent.pipeline.sql.audit.status"),
    SQL_TRANSACTION("monagent.pipeline.transaction.status"),
    SQL_SESSION("monagent.pipeline.session.status"),
    PERF_MONITOR("monagent.pipeline.ob.status"),
    ;

    private final String collection;

    ParameterType(String collection) {
        this.collection = collection;
    }

    /**
     * Name of the status parameter that switches the group's collection pipeline.
     */
    public static String getCollection(ParameterType parameterType) {
        return parameterType.collection;
    }
}

package com.veldevel.ocp.obsdk.operator;

/**
 * Entry to one cluster through one connection: each method hands out the operator of one kind.
 */
public interface ObOperator {

    ClusterOperator cluster();

    TenantOperator tenant();

    ParameterOperator parameter();

    ResourceOperator resource();

    ArbitrationOperator arbitration();

    CompactionOperator compaction();

    SessionOperator session();

    SqlExecuteOperator sqlExecute();

    SqlTuningOperator sqlTuning();

    StatsOperator stats();

    MViewOperator mView();

    OpsConfigOperator ocpConfig();
}

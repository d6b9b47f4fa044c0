package com.veldevel.ocp.service.partition.policy;

import com.veldevel.ocp.service.partition.codec.TimePartitionValueCodec;
import com.veldevel.ocp.service.partition.model.DatabaseScope;

/**
 * How a table partitioned by RANGE over a time value is rolled over: its scope and name, how its
 * partition bounds encode time, and whether the program waits at start until its partitions reach
 * far enough ahead.
 */
public interface PartitionRolloverPolicy {

    DatabaseScope getScope();

    String getTableName();

    TimePartitionValueCodec getPartitionValueCodec();

    boolean isInitialCheckEnabled();
}

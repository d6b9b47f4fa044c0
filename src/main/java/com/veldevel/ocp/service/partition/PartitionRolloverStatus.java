package com.veldevel.ocp.service.partition;

import com.veldevel.ocp.core.logging.LoggingStatus;

/**
 * Log status codes for partition rollover under module number 167. Each constant carries a number,
 * an optional level and a message format whose {} placeholders are filled by arguments in order.
 * Constants without a level use the annotation's default level.
 */
@LoggingStatus.Module(num = 167)
public enum PartitionRolloverStatus implements LoggingStatus {

    /**
     * Takes scope then table as arguments.
     */
    @LoggingStatus.Desc(
        num = 1,
        format = "Loading policy, scope={}, table={}"
    )
    LoadingPolicy,

    /**
     * Paired with FinishWatchingScope around a pass over one scope.
     */
    @LoggingStatus.Desc(
        num = 6,
        format = "Start watching scope, scope={}"
    )
    StartWatchingScope,

    @LoggingStatus.Desc(
        num = 7,
        format = "Finish watching scope, scope={}"
    )
    FinishWatchingScope,

    @LoggingStatus.Desc(
        num = 8,
        level = LoggingStatus.Level.ERROR,
        format = "Watching scope error, scope={}"
    )
    WatchingScopeError,

    /**
     * Scope-level and table-level watch errors are separate codes, so a failing table can be told
     * apart from a failing scope.
     */
    @LoggingStatus.Desc(
        num = 9,
        level = LoggingStatus.Level.ERROR,
        format = "Watching table error, scope={}, table={}"
    )
    WatchingTableError,

    @LoggingStatus.Desc(
        num = 10,
        level = LoggingStatus.Level.ERROR,
        format = "Not a partition table or table not exists, scope={}, table={}"
    )
    TableNotExistsOrNotPartitioningTable,

    /**
     * Besides scope and table, takes a context argument.
     */
    @LoggingStatus.Desc(
        num = 11,
        level = LoggingStatus.Level.ERROR,
        format = "Policy claiming error, scope={}, table={}, context={}"
    )
    ClaimingError,

    @LoggingStatus.Desc(
        num = 12,
        level = LoggingStatus.Level.ERROR,
        format = "Policy claims none partition, scope={}, table={}, context={}"
    )
    ClaimingNone,

    /**
     * Argument order is table, partition, the existing greater partition, then context, with no
     * scope argument.
     */
    @LoggingStatus.Desc(
        num = 13,
        level = LoggingStatus.Level.WARN,
        format = "Partition with greater boundary value already exist, skip create partition, table={}, partition={}, greaterPartition={}, context={}"
    )
    GreaterPartitionExists,

    @LoggingStatus.Desc(
        num = 14,
        format = "Creating partition, scope={}, table={}, partition={}"
    )
    CreatingPartition,

    /**
     * Takes five arguments in order: scope, table, partition, value, context.
     */
    @LoggingStatus.Desc(
        num = 15,
        level = LoggingStatus.Level.ERROR,
        format = "Create partition, scope={}, table={}, partition={}, value={}, context={}"
    )
    CreatePartitionError,

    @LoggingStatus.Desc(
        num = 16,
        format = "Dropping partition, scope={}, table={}, partition={}"
    )
    DroppingPartition,

    @LoggingStatus.Desc(
        num = 17,
        level = LoggingStatus.Level.ERROR,
        format = "Drop partition error, scope={}, table={}, partition={}, context={}"
    )
    DropPartitionError,

    /**
     * Logged at WARN, since an existing partition is skipped rather than treated as an error.
     */
    @LoggingStatus.Desc(
        num = 18,
        level = LoggingStatus.Level.WARN,
        format = "Partition already exists, skip create partition, scope={}, table={}, partition={}"
    )
    PartitionAlreadyExists

}

/*
 * Pairs the database's current time with the metadata of a table's partitions, built through a
 * Lombok builder.
 */
package com.veldevel.ocp.service.partition.model;

import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class TablePartitionInfo {
    Instant databaseNow;

    List<PartitionMetadata> partitions;
}

/*
 * Identifies a partitioned table by its database scope and name; two keys are equal when both
 * match.
 */
package com.veldevel.ocp.service.partition.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PartitionTableKey {
    private DatabaseScope scope;
    private String tableName;
}

/*
 * Holds a partition's name and its max value, which is kept as a string. Lombok generates the
 * builder and accessors.
 */
package com.veldevel.ocp.service.partition.model;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class PartitionMetadata {

    String name;

    String maxValue;
}

/*
 * Holds a partition's name, its untyped partition values and its subpartitions. Lombok generates
 * the builder, accessors and all-args constructor.
 */
package com.veldevel.ocp.service.partition.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@Data
@AllArgsConstructor
public class Partition {
    public String name;

    public List<Object> partitionValues;

    public List<Subpartition> subpartitions;

}

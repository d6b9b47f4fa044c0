/*
 * Holds a subpartition's name and its untyped partition values, with accessors generated by
 * Lombok.
 */
package com.veldevel.ocp.service.partition.model;

import java.util.List;

import lombok.Data;

@Data
public class Subpartition {
    public String name;

    public List<Object> partitionValues;
}

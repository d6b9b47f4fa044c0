/*
 * A mutable Lombok data bean that pairs a subpartition name with its partition values.
 */
package com.veldevel.ocp.service.partitioning;

import java.util.List;

import lombok.Data;

@Data
public class Subpartition {
    public String name;
    public List<Object> partitionValues;
}

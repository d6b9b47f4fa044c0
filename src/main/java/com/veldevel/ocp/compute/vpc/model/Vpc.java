/*
 * VPC model as VpcService.toVpc fills it: id, name and description of a VPC row.
 */
package com.veldevel.ocp.compute.vpc.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Vpc {

    private Long id;

    private String name;

    private String description;
}

/*
 * Input of HostTypeService.createHostTypeIfAbsent; the description is stored only when creating.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class CreateHostTypeRequest {

    private String name;

    private String description;
}

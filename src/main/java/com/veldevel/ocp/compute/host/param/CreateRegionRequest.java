/*
 * Input of RegionService.createRegionIfAbsent, which finds an existing region by this name or
 * creates one.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateRegionRequest {

    private String name;
}

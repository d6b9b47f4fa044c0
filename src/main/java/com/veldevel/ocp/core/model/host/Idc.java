package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A data center and the region it is in.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Idc {

    private Long id;

    private String name;

    private String regionName;
}

/*
 * A region as an id and a name, with Lombok accessors, a builder and both constructors.
 */
package com.veldevel.ocp.core.model.host;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Region {

    private Long id;

    private String name;
}

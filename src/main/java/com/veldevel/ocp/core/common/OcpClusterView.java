package com.veldevel.ocp.core.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The management instance an object belongs to, as shown with the object.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpClusterView {
    private Long id;
    private String name;
}

/*
 * An app group of the CMDB, by id and name.
 */
package com.veldevel.ocp.service.cmdb.model;

import lombok.Data;

@Data
@Deprecated(forRemoval = true)
public class AppGroup {
    private Long id;
    private String name;
}

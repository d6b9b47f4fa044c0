package com.veldevel.ocp.core.dao.healthcheck;

import lombok.Data;

/**
 * A column whose values are ids of the parent table's rows.
 */
@Data
public class ForeignKeyRef {
    private String fkColumn;
    private String parentTable;
}

package com.veldevel.ocp.core.dao.healthcheck;

import lombok.Data;

/**
 * What the health check knows of a table; each column or key may be left out.
 */
@Data
public class TableMeta {
    private String tableName;
    private String createTimeColumn;
    private String updateTimeColumn;
    private ForeignKeyRef foreignKey;
}

package com.veldevel.ocp.core.dao.healthcheck;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A table of a database with the row count its statistics estimate.
 */
@Data
@AllArgsConstructor
public class TableBasicStats {
    private String tableName;
    private long estimatedCount;
}

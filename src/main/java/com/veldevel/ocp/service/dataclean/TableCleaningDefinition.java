/*
 * Holds one table's cleanup rule: the table, its data source, the WHERE condition, a priority
 * group, and batch settings whose non-positive values mean the global default.
 */
package com.veldevel.ocp.service.dataclean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class TableCleaningDefinition {

    @NonNull
    private String tableName;

    @Builder.Default
    private DataSourceType dataSourceType = DataSourceType.META;

    @NonNull
    private String condition;

    @NonNull
    @Builder.Default
    private Integer priority = 0;

    private long batchSize;
    private long batchIntervalMillis;
    private long timeoutNs;
}

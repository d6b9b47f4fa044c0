/*
 * Holds one table's figures from a health check: an estimated count, earliest and latest
 * timestamps, an orphan count and a text result, with accessors and a builder from Lombok.
 */
package com.veldevel.ocp.service.app.model;

import java.time.OffsetDateTime;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Data
@Builder
public class TableHealthInfo {
    private String tableName;
    /**
     * Primitive counts default to zero when left out of the builder or no-args constructor, so an
     * unset count reads as zero.
     */
    private long estimatedCount;
    private OffsetDateTime earliestTime;
    private OffsetDateTime latestTime;
    private long orphanCount;
    private String checkResult;
}

/*
 * Plain data holder for one server's table health check: it pairs the server id and check time
 * with per-table results, and Lombok generates accessors, a builder and both constructors.
 */
package com.veldevel.ocp.service.app.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@Data
@Builder
public class TableHealthCheckResult {
    private String serverId;
    private OffsetDateTime checkTime;
    /**
     * Each entry holds one table's figures; this list is not filled in here.
     */
    private List<TableHealthInfo> contents;
}

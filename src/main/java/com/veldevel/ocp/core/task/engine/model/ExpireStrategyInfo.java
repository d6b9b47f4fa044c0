package com.veldevel.ocp.core.task.engine.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A schedule's expire strategy with its localized description.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ExpireStrategyInfo {
    private String expireStrategy;
    private String description;
}

package com.veldevel.ocp.executor.model.agent;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An agent setting: its key and value.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigItem {

    private String key;

    private String value;
}

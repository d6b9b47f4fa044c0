/*
 * A request to write key and value pairs into the config of the agent under agentHome.
 */
package com.veldevel.ocp.executor.model.agent.request;

import com.veldevel.ocp.executor.model.agent.ConfigItem;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings to write into the config of the agent installed under agentHome.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateAgentConfigRequest {

    private String agentHome;

    /**
     * The builder default means a built request has an empty list, not null, so addConfig works on
     * it.
     */
    @Builder.Default
    private List<ConfigItem> configs = new ArrayList<>();

    /**
     * Appends in call order and does not check for duplicates, so the same key added twice is sent
     * twice.
     */
    public void addConfig(String key, String value) {
        configs.add(new ConfigItem(key, value));
    }
}

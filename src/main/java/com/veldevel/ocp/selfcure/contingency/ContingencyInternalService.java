/*
 * Turns the stored contingency configs of one event into ContingencyConfig values:
 * loadContingencyConfigByEventName reads the rows by event name and maps each one through
 * toConfig, keeping the order the repository returns.
 */
package com.veldevel.ocp.selfcure.contingency;

import com.veldevel.ocp.common.json.JsonUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Contingency plans run by the server itself.
 */
@Service
public class ContingencyInternalService {

    @Autowired
    private ContingencyConfigRepository contingencyConfigRepository;

    public List<ContingencyConfig> loadContingencyConfigByEventName(String eventName) {
        return contingencyConfigRepository.findByEventName(eventName).stream().map(this::toConfig).toList();
    }

    private ContingencyConfig toConfig(ContingencyConfigEntity entity) {
        ContingencyConfig config = new ContingencyConfig();
        // A null enabled column counts as off.
        config.setEnabled(Boolean.TRUE.equals(entity.getEnabled()));
        // Null JSON gives a matcher with null params, which matchParams accepts for every target.
        config.setTargetMatcher(entity.getTargetMatcherJson() == null ? new TargetMatcher()
                : JsonUtils.fromJson(entity.getTargetMatcherJson(), TargetMatcher.class));
        return config;
    }
}

/*
 * Once the application is ready, reads the bundled JSON list of agent parameter descriptions and
 * saves each one that has no metadb row, matched by name and service type. Rows already present
 * are left as they are, so edits made in the metadb survive restarts and changed built-in values
 * are not applied to those rows.
 */
package com.veldevel.ocp.core.metadb.repo.property;

import com.veldevel.ocp.common.json.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Saves the built-in agent parameter descriptions that the metadb lacks, at startup.
 */
@Slf4j
@Component
public class PropertyMetaInfoInitializer {

    private static final String DEFINITIONS = "ocp_bootstrap_definitions/core/agent_config_parameters.json";

    @Autowired
    private PropertyMetaInfoRepository propertyMetaInfoRepository;

    /**
     * A missing or unreadable resource throws IOException out of the listener. Each definition
     * costs one lookup query.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void saveMissing() throws IOException {
        try (InputStream in = new ClassPathResource(DEFINITIONS).getInputStream()) {
            List<PropertyMetaInfoEntity> definitions = JsonUtils.fromJsonList(
                    new String(in.readAllBytes(), StandardCharsets.UTF_8), PropertyMetaInfoEntity.class);
            definitions.stream()
                    .filter(d -> propertyMetaInfoRepository.findByNameAndServiceType(d.getName(),
                            d.getServiceType()) == null)
                    .forEach(propertyMetaInfoRepository::save);
            // The count is the number of definitions in the file, not the number saved.
            log.info("Agent parameter descriptions checked, {} built in", definitions.size());
        }
    }
}

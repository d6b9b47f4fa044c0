/*
 * Reads task templates through TaskTemplateRepository and turns their entities into TaskTemplate
 * and TaskTemplateParameter models, resolving the i18n JSON columns through
 * InternationalizationParser. Single lookups and the existence check go through findByName. The
 * bulk methods use findByNameIn and return empty results for a null or empty name list without
 * querying the repository. The two private mapToModel overloads form the conversion path, with the
 * template overload sending each parameter entity through the parameter overload. The only state
 * is the injected repository.
 */
package com.veldevel.ocp.service.task;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.InternationalizationParser;
import com.veldevel.ocp.core.metadb.repo.task.TaskTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskTemplateEntity;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskTemplateParameterEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.schedule.model.TaskTemplate;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParamComponentType;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParameter;
import com.veldevel.ocp.service.schedule.util.ScheduleResourceParamParser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TaskTemplateManagerImpl implements TaskTemplateManager {

    @Autowired
    private TaskTemplateRepository taskTemplateRepository;

    @Override
    public Map<String, String> getTemplateNameI18nMap(List<String> templateNames) {
        if (CollectionUtils.isEmpty(templateNames)) {
            return Collections.emptyMap();
        }

        List<TaskTemplateEntity> templateEntities = taskTemplateRepository.findByNameIn(templateNames);

        // Maps each raw template name to its localized name, falling back to the raw name when the
        // i18n JSON yields none. Collectors.toMap throws IllegalStateException if the repository
        // returns two entities with the same name.
        return templateEntities.stream()
                .collect(Collectors.toMap(
                        TaskTemplateEntity::getName,
                        entity -> {
                            String name = InternationalizationParser.parseI18nJson(entity.getNameI18n(), "name");
                            return name != null ? name : entity.getName();
                        }));
    }

    @Override
    public Optional<TaskTemplate> findByName(String templateName) {
        // A name that StringUtils.isEmpty reports as empty yields an empty Optional without any
        // repository query.
        if (StringUtils.isEmpty(templateName)) {
            return Optional.empty();
        }
        Optional<TaskTemplateEntity> entityOpt = taskTemplateRepository.findByName(templateName);
        return entityOpt.map(this::mapToModel);
    }

    @Override
    public void validateTemplateNameExists(String templateName) {
        // An empty name returns without any check, so it counts as allowed. Otherwise an absent
        // template makes require fail with COMMON_ILLEGAL_ARGUMENT, with the name in the message.
        if (StringUtils.isEmpty(templateName)) {
            return;
        }
        Optional<TaskTemplateEntity> templateOpt = taskTemplateRepository.findByName(templateName);
        ExceptionUtils.require(templateOpt.isPresent(), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "Template not found: " + templateName);
    }

    @Override
    public List<TaskTemplate> listTemplates(List<String> templateNames) {
        if (CollectionUtils.isEmpty(templateNames)) {
            return Collections.emptyList();
        }

        List<TaskTemplateEntity> allTemplates = taskTemplateRepository.findByNameIn(templateNames);

        // The size comparison only gates the costlier diff, and duplicates in the input can make
        // it true with nothing missing. For example, [a, a] finding one entity gives 1 < 2 but an
        // empty missing list, which is why that list is checked before logging.
        if (allTemplates.size() < templateNames.size()) {
            Set<String> foundTemplateNames = allTemplates.stream()
                    .map(TaskTemplateEntity::getName)
                    .collect(Collectors.toSet());
            List<String> missingTemplateNames = templateNames.stream()
                    .filter(name -> !foundTemplateNames.contains(name))
                    .collect(Collectors.toList());
            if (!missingTemplateNames.isEmpty()) {
                log.warn("Registered template names not found in database: {}", missingTemplateNames);
            }
        }

        // Missing names are only logged and never raise an error. The result holds only the
        // templates found, in the order the repository returned them.
        return allTemplates.stream()
                .map(this::mapToModel)
                .collect(Collectors.toList());
    }

    private TaskTemplate mapToModel(TaskTemplateEntity entity) {
        if (entity == null) {
            return null;
        }

        // Unlike getTemplateNameI18nMap, no fallback to the raw name applies here. templateName
        // takes whatever the parser returns, while code always keeps the raw name.
        String name = InternationalizationParser.parseI18nJson(entity.getNameI18n(), "name");
        String description = InternationalizationParser.parseI18nJson(entity.getDescriptionI18n(), "description");

        // Stays null rather than an empty list when the entity has no parameters, so consumers
        // must handle null.
        List<TaskTemplateParameter> parameters = null;
        if (CollectionUtils.isNotEmpty(entity.getParameters())) {
            // this::mapToModel resolves to the parameter overload here, because the stream
            // elements are TaskTemplateParameterEntity.
            parameters = entity.getParameters().stream()
                    .map(this::mapToModel)
                    .collect(Collectors.toList());
        }

        return TaskTemplate.builder()
                .code(entity.getName())
                .templateName(name)
                .templateDescription(description)
                .taskTemplateParameters(parameters)
                .build();
    }

    private TaskTemplateParameter mapToModel(TaskTemplateParameterEntity entity) {
        if (entity == null) {
            return null;
        }

        String name = InternationalizationParser.parseI18nJson(entity.getNameI18n(), "name");
        String description = InternationalizationParser.parseI18nJson(entity.getDescriptionI18n(), "description");
        String unit = InternationalizationParser.parseI18nJson(entity.getUnitI18n(), "unit");
        // Enum valueOf needs the stored type to match a TaskTemplateParamComponentType constant
        // name exactly. Any other string throws IllegalArgumentException, which aborts mapping of
        // the enclosing template and of any list being built.
        TaskTemplateParamComponentType componentType = TaskTemplateParamComponentType.valueOf(entity.getType());
        // The value range is parsed from the valueRangeI18n column, while required and
        // defaultValue are passed to the builder as the entity returns them.
        TaskTemplateParameter.ValueRange valueRange =
                ScheduleResourceParamParser.parseValueRange(entity.getValueRangeI18n());

        return TaskTemplateParameter.builder()
                .code(entity.getName())
                .name(name)
                .description(description)
                .unit(unit)
                .componentType(componentType)
                .valueRange(valueRange)
                .required(entity.getRequired())
                .defaultValue(entity.getDefaultValue())
                .build();
    }

}

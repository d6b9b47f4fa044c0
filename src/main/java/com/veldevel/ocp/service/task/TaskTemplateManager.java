/*
 * Contract for looking up task templates by name: localized display names, single and bulk model
 * lookups, and an existence check.
 */
package com.veldevel.ocp.service.task;

import com.veldevel.ocp.service.schedule.model.TaskTemplate;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface TaskTemplateManager {

    Map<String, String> getTemplateNameI18nMap(List<String> templateNames);

    Optional<TaskTemplate> findByName(String templateName);

    void validateTemplateNameExists(String templateName);

    List<TaskTemplate> listTemplates(List<String> templateNames);

}

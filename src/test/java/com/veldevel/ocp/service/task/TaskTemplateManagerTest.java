/*
 * Checks that TaskTemplateManager builds templates from the template table and its parameter rows.
 * The test saves a template entity with a localized name map, inserts a parameter row through
 * JDBC, then lists templates under the US locale. It asserts the localized name, the parameter
 * code, its component type and the upper bound of its value range.
 */
package com.veldevel.ocp.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.jdbc.core.JdbcTemplate;

import com.veldevel.ocp.core.metadb.repo.task.TaskTemplateRepository;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskTemplateEntity;
import com.veldevel.ocp.service.schedule.model.TaskTemplate;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParamComponentType;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParameter;

@SpringBootTest
class TaskTemplateManagerTest {

    @Autowired
    private TaskTemplateManager taskTemplateManager;
    @Autowired
    private TaskTemplateRepository taskTemplateRepository;
    @Autowired
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void listTemplatesReadsTheTemplateTable() {
        String name = "test_template_" + System.nanoTime();
        TaskTemplateEntity entity = new TaskTemplateEntity();
        entity.setName(name);
        // Names are keyed by language tag; under Locale.US the en-US entry is expected.
        entity.setNameI18n("{\"en-US\": \"Clean logs\", \"zh-CN\": \"清理日志\"}");
        entity = taskTemplateRepository.save(entity);
        // The parameter row is written with plain SQL against the saved template's id. Its value
        // range is a JSON object whose bounds are strings.
        metaJdbcTemplate.update("insert into task_template_parameter (template_id, name, type, required, value_rangei18n)"
                + " values (?, ?, ?, ?, ?)", entity.getId(), "days", "NUMBER", true, "{\"min\": \"1\", \"max\": \"30\"}");

        LocaleContextHolder.setLocale(Locale.US);
        // Unknown template names are skipped, so only the saved template comes back.
        List<TaskTemplate> templates = taskTemplateManager.listTemplates(List.of(name, "no_such_template"));
        // Resets the locale so later code on this thread does not keep the US setting.
        LocaleContextHolder.resetLocaleContext();

        assertEquals(1, templates.size());
        assertEquals(name, templates.get(0).getCode());
        assertEquals("Clean logs", templates.get(0).getTemplateName());
        TaskTemplateParameter parameter = templates.get(0).getTaskTemplateParameters().get(0);
        assertEquals("days", parameter.getCode());
        assertEquals(TaskTemplateParamComponentType.NUMBER, parameter.getComponentType());
        // The bound is kept as the string "30" from the JSON, not as a number.
        assertEquals("30", parameter.getValueRange().getMax());
    }
}

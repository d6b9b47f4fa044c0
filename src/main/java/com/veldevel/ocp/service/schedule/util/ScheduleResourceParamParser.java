package com.veldevel.ocp.service.schedule.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.InternationalizationParser;
import com.veldevel.ocp.service.schedule.model.DatabaseScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;
import com.veldevel.ocp.service.schedule.model.TableScheduleResourceParam;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParamComponentType;
import com.veldevel.ocp.service.schedule.model.TaskTemplateParameter;
import com.veldevel.ocp.service.schedule.model.TenantScheduleResourceParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * Utility class for parsing schedule resource parameters.
 * Converts JSON string to corresponding ScheduleResourceParam subclass based on resource type.
 */
@Slf4j
public class ScheduleResourceParamParser {

    /**
     * Parse schedule resource param JSON to corresponding ScheduleResourceParam object.
     * 
     * @param resourceType The resource type (TENANT, DATABASE, TABLE)
     * @param json The JSON string of resource param
     * @return The parsed ScheduleResourceParam object, or null if json is empty, resourceType is null or parsing fails
     */
    public static ScheduleResourceParam parse(ScheduleResourceType resourceType, String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        if (resourceType == null) {
            log.warn("Resource type is null, cannot parse schedule resource param");
            return null;
        }
        
        try {
            switch (resourceType) {
                case TENANT:
                    return JsonUtils.fromJsonToType(json, TenantScheduleResourceParam.class);
                case DATABASE:
                    return JsonUtils.fromJsonToType(json, DatabaseScheduleResourceParam.class);
                case TABLE:
                    return JsonUtils.fromJsonToType(json, TableScheduleResourceParam.class);
                default:
                    log.warn("Unsupported schedule resource type: {}", resourceType);
                    return null;
            }
        } catch (Exception e) {
            log.warn("Failed to parse schedule resource param, resourceType={}, json={}", resourceType, json, e);
            return null;
        }
    }

    /**
     * Parse valueRange JSON object to ValueRange object.
     * Reads min, max, precision and options, resolving i18n labels and descriptions of options.
     *
     * @param valueRangeI18n The valueRange string in JSON object format
     * @return ValueRange object or null if empty
     */
    public static TaskTemplateParameter.ValueRange parseValueRange(String valueRangeI18n) {
        // "{}" is short-circuited so an empty range yields null rather than a ValueRange with
        // every field null.
        if (StringUtils.isEmpty(valueRangeI18n) || "{}".equals(valueRangeI18n)) {
            return null;
        }

        // Parse as Map first to extract min, max, precision, and options
        Map<String, Object> valueRangeMap = JsonUtils.fromJsonToType(valueRangeI18n, Map.class);
        if (valueRangeMap == null || valueRangeMap.isEmpty()) {
            return null;
        }

        String minValue = null;
        String maxValue = null;
        Integer precision = null;
        List<TaskTemplateParameter.Option> options = null;

        // Extract min
        if (valueRangeMap.containsKey("min")) {
            // min and max must be JSON strings, and precision a JSON integer. A number for min, or
            // a decimal precision, fails the cast with ClassCastException.
            minValue = (String) valueRangeMap.get("min");
        }

        // Extract max
        if (valueRangeMap.containsKey("max")) {
            maxValue = (String) valueRangeMap.get("max");
        }

        // Extract precision
        if (valueRangeMap.containsKey("precision")) {
            precision = (Integer) valueRangeMap.get("precision");
        }

        // Extract options
        if (valueRangeMap.containsKey("options")) {
            Object optionsObj = valueRangeMap.get("options");
            // A non-list options value is ignored and options stays null. A present list, even an
            // empty one, gives a non-null list.
            if (optionsObj instanceof List<?>) {
                List<Map<String, Object>> optionsList = (List<Map<String, Object>>) optionsObj;
                options = new ArrayList<>();

                // Each element must be a JSON object, or the cast fails when it is read.
                for (Map<String, Object> optionMap : optionsList) {
                    String label = null;
                    String description = null;

                    if (optionMap.containsKey("label")) {
                        // label and description are per-language maps. Each is re-serialized and
                        // handed to InternationalizationParser with its field name to pick the
                        // text.
                        Map<String, String> i18nMap = (Map<String, String>) optionMap.get("label");
                        label = InternationalizationParser.parseI18nJson(JsonUtils.toJsonString(i18nMap), "label");
                    }

                    if (optionMap.containsKey("description")) {
                        Map<String, String> i18nMap = (Map<String, String>) optionMap.get("description");
                        description = InternationalizationParser.parseI18nJson(JsonUtils.toJsonString(i18nMap), "description");
                    }

                    TaskTemplateParameter.SubOption subOption = null;
                    if (optionMap.containsKey("subOption")) {
                        Object subOptionObj = optionMap.get("subOption");
                        if (subOptionObj instanceof Map<?, ?>) {
                            Map<String, Object> subOptionMap = (Map<String, Object>) subOptionObj;
                            subOption = parseSubOption(subOptionMap);
                        }
                    }

                    // value is passed through with whatever type the JSON gave it, so options may
                    // mix strings and numbers.
                    options.add(new TaskTemplateParameter.Option(
                            label,
                            optionMap.get("value"),
                            description,
                            subOption
                    ));
                }
            }
        }

        return new TaskTemplateParameter.ValueRange(minValue, maxValue, precision, options);
    }

    /**
     * Parse SubOption from Map.
     *
     * @param subOptionMap The subOption map
     * @return SubOption object or null if empty
     */
    private static TaskTemplateParameter.SubOption parseSubOption(Map<String, Object> subOptionMap) {
        // A null or empty map yields no SubOption rather than one with every field null.
        if (subOptionMap == null || subOptionMap.isEmpty()) {
            return null;
        }

        String code = null;
        if (subOptionMap.containsKey("code")) {
            code = (String) subOptionMap.get("code");
        }

        String name = null;
        if (subOptionMap.containsKey("name")) {
            name = (String) subOptionMap.get("name");
        }

        String defaultValue = null;
        if (subOptionMap.containsKey("defaultValue")) {
            defaultValue = (String) subOptionMap.get("defaultValue");
        }

        TaskTemplateParamComponentType componentType = null;
        if (subOptionMap.containsKey("componentType")) {
            // componentType must exactly match a TaskTemplateParamComponentType constant.
            // Otherwise valueOf throws, and nothing here catches it.
            componentType = TaskTemplateParamComponentType.valueOf((String) subOptionMap.get("componentType"));
        }

        TaskTemplateParameter.ValueRange valueRange = null;
        if (subOptionMap.containsKey("valueRange")) {
            Object valueRangeObj = subOptionMap.get("valueRange");
            // A nested range may arrive as an object or as a JSON string; both go through
            // parseValueRange. Recursion depth is bounded only by how deeply the input nests
            // options within ranges.
            if (valueRangeObj instanceof Map) {
                // Convert Map to JSON string and parse as value range
                String valueRangeJson = JsonUtils.toJsonString(valueRangeObj);
                valueRange = parseValueRange(valueRangeJson);
            } else if (valueRangeObj instanceof String) {
                // Already a string, parse directly
                valueRange = parseValueRange((String) valueRangeObj);
            }
        }

        return new TaskTemplateParameter.SubOption(
                componentType,
                code,
                name,
                defaultValue,
                valueRange
        );
    }
}

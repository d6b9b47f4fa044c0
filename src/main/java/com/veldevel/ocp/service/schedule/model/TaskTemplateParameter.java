package com.veldevel.ocp.service.schedule.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A parameter of a task template, with the localized texts and the input component that edits it.
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TaskTemplateParameter {
    private String code;
    private String name;
    private String description;
    private String unit;
    private TaskTemplateParamComponentType componentType;
    private ValueRange valueRange;
    private Boolean required;
    private String defaultValue;

    /**
     * Allowed values: bounds and precision of a number, or the options of a select.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ValueRange {
        private String min;
        private String max;
        private Integer precision;
        private List<Option> options;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Option {
        private String label;
        private Object value;
        private String description;
        private SubOption subOption;
    }

    /**
     * A further input shown once its option is chosen.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class SubOption {
        private TaskTemplateParamComponentType componentType;
        private String code;
        private String name;
        private String defaultValue;
        private ValueRange valueRange;
    }
}

package com.veldevel.ocp.service.kms.plugin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.Data;

/**
 * One input field of a KMS provider's credential form. type is the input kind ("text",
 * "password", "select"); options are the choices of a select; a field with dependsOn is shown
 * only while the named field holds the given value. Read from plug-in metadata as well.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class KmsFieldDef {
    private String name;
    private String label;
    private boolean required;
    private boolean sensitive;
    private String type;
    private List<FieldOption> options;
    private FieldDependsOn dependsOn;

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldOption {
        private String value;
        private String label;
        private String description;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FieldDependsOn {
        private String field;
        private String value;
    }
}

/*
 * Describes one SOP type as a Lombok value object with builder, both constructors, accessors and
 * field-based equality.
 */
package com.veldevel.ocp.service.sop.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopTypeVO {

    private String code;
    private String displayName;
    private List<String> targetParamHint;
    private String constraints;
}

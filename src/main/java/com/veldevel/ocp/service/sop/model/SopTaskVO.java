/*
 * Carries one SOP task as a mutable Lombok value object, built by builder or either constructor,
 * with accessors and field-based equality.
 */
package com.veldevel.ocp.service.sop.model;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopTaskVO {

    private Long id;
    private String name;
    private String sopType;
    private Map<String, Object> targetParam;
    private List<SopStepConfigVO> steps;
    private String comments;
    private String creator;
    /**
     * Equality keeps the UTC offset, so equal instants with different offsets make unequal
     * objects.
     */
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private String displayStatus;
    private Long executionId;
}

/*
 * Immutable, builder-made description of a SOP target summary: message keys, plus the parameter
 * keys read for display-text arguments, cluster lookup and detail rows.
 */
package com.veldevel.ocp.service.sop.definition;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class SopTargetSummarySpec {

    String kind;

    String displayTextKey;

    List<String> displayTextParamKeys;

    String clusterIdKey;

    String clusterNameKey;

    List<DetailField> detailFields;

    @Value
    @Builder
    public static class DetailField {

        String labelKey;

        String paramKey;
    }
}

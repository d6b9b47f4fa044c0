/*
 * Builds a localized target summary for a SOP task from a declarative spec and the task's target
 * parameters. The cluster name is resolved once, from the parameters or by looking the cluster up
 * by id. Each display-text argument and each detail row then reads its value from the parameters.
 * Missing values become empty strings, so the summary always builds.
 */
package com.veldevel.ocp.service.sop.definition;

import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.sop.model.SopTargetSummaryVO;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Slf4j
@Component
@AllArgsConstructor
public class SopTargetSummaryFactory {

    private final I18nService i18nService;

    private final ClusterDaoManager clusterDaoManager;

    public SopTargetSummaryVO build(SopTargetSummarySpec spec, Map<String, Object> targetParam) {
        // A null parameter map is treated as empty, so the lookups below never dereference null.
        Map<String, Object> params = targetParam == null ? Map.of() : targetParam;
        // Resolved once up front because display-text arguments and detail rows may both reference
        // the cluster-name key.
        String clusterName = resolveClusterName(spec, params);
        return SopTargetSummaryVO.builder()
                .kind(spec.getKind())
                .displayText(i18nOrEmpty(spec.getDisplayTextKey(),
                        spec.getDisplayTextParamKeys().stream()
                                .map(key -> resolveValue(key, spec, params, clusterName))
                                .toArray()))
                .details(spec.getDetailFields().stream()
                        .map(field -> detail(i18nOrEmpty(field.getLabelKey()),
                                resolveValue(field.getParamKey(), spec, params, clusterName)))
                        .collect(Collectors.toList()))
                .build();
    }

    private String resolveValue(String key, SopTargetSummarySpec spec, Map<String, Object> targetParam,
            String clusterName) {
        // The cluster-name key yields the resolved name, not the raw parameter; e.g. a blank name
        // with a cluster id of 5 shows the stored name of cluster 5.
        if (key.equals(spec.getClusterNameKey())) {
            return clusterName;
        }
        Object value = targetParam.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private String resolveClusterName(SopTargetSummarySpec spec, Map<String, Object> targetParam) {
        Object clusterNameValue = targetParam.get(spec.getClusterNameKey());
        String clusterName = clusterNameValue == null ? "" : String.valueOf(clusterNameValue);
        // A non-blank name in the parameters wins, so the id lookup runs only when the name is
        // missing or whitespace.
        if (StringUtils.hasText(clusterName)) {
            return clusterName;
        }
        Object clusterIdValue = targetParam.get(spec.getClusterIdKey());
        // Only numeric ids are looked up; a string id falls back to the missing or blank name.
        if (!(clusterIdValue instanceof Number)) {
            return clusterName;
        }
        // An unknown id, a blank stored name or a lookup exception all fall back to the parameter
        // name, so summary building never fails on the lookup.
        try {
            return clusterDaoManager.tryGetObClusterById(((Number) clusterIdValue).longValue())
                    .map(ObClusterEntity::getName)
                    .filter(StringUtils::hasText)
                    .orElse(clusterName);
        } catch (RuntimeException e) {
            log.warn("Failed to resolve SOP target cluster name, clusterId={}", clusterIdValue, e);
            return clusterName;
        }
    }

    private String i18nOrEmpty(String key, Object... args) {
        // Null or empty arguments both reach the service as an empty array.
        String text = args == null || args.length == 0
                ? i18nService.i18n(key, new Object[0])
                : i18nService.i18n(key, args);
        return text == null ? "" : text;
    }

    private Map<String, String> detail(String label, String value) {
        // A LinkedHashMap keeps "label" before "value" in iteration order, and null entries become
        // empty strings.
        Map<String, String> item = new LinkedHashMap<>();
        item.put("label", label == null ? "" : label);
        item.put("value", value == null ? "" : value);
        return item;
    }
}

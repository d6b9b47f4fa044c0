/*
 * Contract for a SOP type. It supplies templates through the parent interface, a target summary
 * spec and task validation. The runtime hooks for step checks, parameter enrichment and
 * operation-object building default to no-ops or empty results, so an implementation overrides
 * only what its steps need.
 */
package com.veldevel.ocp.service.sop.definition;

import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.sop.handler.SopExecutionContext;
import com.veldevel.ocp.service.sop.template.SopTemplateProvider;
import com.veldevel.ocp.service.sop.validation.SopTaskValidationContext;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public interface SopTypeDefinition extends SopTemplateProvider {

    SopTargetSummarySpec getTargetSummarySpec();

    void validate(SopTaskValidationContext context);

    /**
     * 运行时步骤参数校验入口，默认不做额外校验。
     */
    default RuleResult validateStepParam(String stepKey, Map<String, Object> stepParam) {
        // A passing result by default means steps without custom rules are never blocked here.
        return RuleResult.passed();
    }

    /**
     * 运行时操作对象校验入口，默认不做额外校验。
     */
    default void validateStepOperationObjects(String stepKey, SopExecutionContext context) {}

    /**
     * 补齐步骤的运行时参数，默认不做处理
     */
    default void enrichStepParam(String stepKey, Map<String, Object> stepParam) {}

    /**
     * 声明需要运行时填充 operationObjects 的步骤 key 集合，默认为空
     */
    default Set<String> getOperationObjectStepKeys() {
        return Collections.emptySet();
    }

    /**
     * 根据 targetParam、所有步骤的 stepParams 和 task context 构建 operationObjects。
     * 默认返回空 map。
     */
    default Map<String, Object> buildOperationObjects(Map<String, Object> targetParam,
                                                       Map<String, Map<String, Object>> stepParamsByKey,
                                                       Map<String, Object> context) {
        // The default is an immutable empty map, so callers must copy it before adding entries.
        return Collections.emptyMap();
    }
}

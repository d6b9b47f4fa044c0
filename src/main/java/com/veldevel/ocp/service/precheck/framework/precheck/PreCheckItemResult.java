/*
 * Holds one item's outcome as the executor produces it. Key, status and failed causes are fixed at
 * creation, and only the localized name is set later, just before the result is persisted. of
 * wraps a rule outcome. skipped, timeout and error build FAILED results with one cause whose
 * suggestion key is the error code key plus ".suggestion".
 */
package com.veldevel.ocp.service.precheck.framework.precheck;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;
import com.veldevel.ocp.service.precheck.common.PreCheckCommonHelper;
import com.veldevel.ocp.service.precheck.common.PreCheckI18nUtils;
import com.veldevel.ocp.service.precheck.model.PreCheckStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class PreCheckItemResult {
    private final String itemKey;
    private final PreCheckStatus status;
    private final List<PreCheckFailedCause> failedCauses;

    @Setter
    private String localizedItemName;

    private PreCheckItemResult(String itemKey, PreCheckStatus status,
                               List<PreCheckFailedCause> failedCauses) {
        this.itemKey = itemKey;
        this.status = status;
        this.failedCauses = failedCauses;
    }

    public static PreCheckItemResult of(String itemKey, PreCheckStatus status,
                                        List<PreCheckFailedCause> causes) {
        return new PreCheckItemResult(itemKey, status, causes);
    }

    /**
     * Localizes the failed dependency's name when the result is built, using the current thread's
     * locale, and passes it to both the cause and the suggestion.
     */
    public static PreCheckItemResult skipped(String itemKey, String failedDependencyKey) {
        String failedDependencyName = PreCheckI18nUtils.getLocalizedItemName(failedDependencyKey);
        PreCheckFailedCause cause =
                PreCheckFailedCause.builder()
                        .causeI18nKey(ErrorCodes.PRECHECK_DEPENDENCY_FAILED.getKey())
                        .causeI18nArgs(new Object[] {failedDependencyName})
                        .suggestionI18nKey(ErrorCodes.PRECHECK_DEPENDENCY_FAILED.getKey()
                                + ".suggestion")
                        .suggestionI18nArgs(new Object[] {failedDependencyName})
                        .build();
        return new PreCheckItemResult(itemKey, PreCheckStatus.FAILED, List.of(cause));
    }

    /**
     * The cause gets the seconds waited, and the suggestion gets the property key that overrides
     * this item's timeout.
     */
    public static PreCheckItemResult timeout(String itemKey, int timeoutSeconds) {
        String timeoutPropertyKey =
                PreCheckCommonHelper.buildTimeoutPropertyKey(itemKey);
        PreCheckFailedCause cause =
                PreCheckFailedCause.builder()
                        .causeI18nKey(ErrorCodes.PRECHECK_ITEM_TIMEOUT.getKey())
                        .causeI18nArgs(new Object[] {timeoutSeconds})
                        .suggestionI18nKey(ErrorCodes.PRECHECK_ITEM_TIMEOUT.getKey()
                                + ".suggestion")
                        .suggestionI18nArgs(new Object[] {timeoutPropertyKey})
                        .build();
        return new PreCheckItemResult(itemKey, PreCheckStatus.FAILED, List.of(cause));
    }

    /**
     * Falls back to the exception's simple class name when its message is null, so a
     * NullPointerException without a message reports "NullPointerException"; no suggestion
     * arguments are set.
     */
    public static PreCheckItemResult error(String itemKey, Exception e) {
        String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        PreCheckFailedCause cause =
                PreCheckFailedCause.builder()
                        .causeI18nKey(ErrorCodes.PRECHECK_COMMON_UNEXPECTED.getKey())
                        .causeI18nArgs(new Object[] {msg})
                        .suggestionI18nKey(ErrorCodes.PRECHECK_COMMON_UNEXPECTED.getKey()
                                + ".suggestion")
                        .build();
        return new PreCheckItemResult(itemKey, PreCheckStatus.FAILED, List.of(cause));
    }
}

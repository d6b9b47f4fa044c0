package com.veldevel.ocp.core.model.precheck;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Why a pre-check item did not pass: the message keys with their arguments, and the texts they give
 * once localized.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PreCheckFailedCause {
    private String causeI18nKey;
    private Object[] causeI18nArgs;
    private String suggestionI18nKey;
    private Object[] suggestionI18nArgs;
    private String cause;
    private String suggestion;
}

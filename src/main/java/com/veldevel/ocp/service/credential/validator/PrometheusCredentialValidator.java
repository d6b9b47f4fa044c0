/*
 * Reports a Prometheus credential as valid once it has a non-null secret, returning one
 * PROMETHEUS-tagged result with a single SUCCESS detail.
 */
package com.veldevel.ocp.service.credential.validator;

import com.google.common.collect.ImmutableList;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PrometheusCredentialValidator implements CredentialValidator {
    @Override
    public ValidationResult validate(CredentialEntity credential) {
        // No connection is attempted; any credential carrying a secret is reported as successful.
        ConnectionResult cnResult = ConnectionResult.SUCCESS;
        // A null secret raises a COMMON_ILLEGAL_ARGUMENT error rather than producing a failed
        // detail.
        ExceptionUtils.require(credential.getSecret() != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                "secret");
        ValidationResult result = new ValidationResult();
        result.setTargetType(AccessTargetType.PROMETHEUS);

        ValidationDetail detail = new ValidationDetail();
        detail.setConnectionResult(cnResult);
        // Guava's ImmutableList makes the details list unmodifiable: a caller that tries to add or
        // replace a detail gets UnsupportedOperationException.
        result.setDetails(ImmutableList.of(detail));
        return result;
    }
}

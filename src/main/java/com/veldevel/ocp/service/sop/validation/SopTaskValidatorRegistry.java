/*
 * Runs an SOP type definition's validate on a context and turns the precheck framework's
 * exceptions into OcpException, so callers of validateIfPresent see only the platform's error
 * codes. A CheckFailedException becomes the error code of its first failed cause, and a
 * CheckExecutionException is unwrapped to its OcpException cause. Both fall back to
 * COMMON_UNEXPECTED with the original message, and any other exception passes through unchanged.
 */
package com.veldevel.ocp.service.sop.validation;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.precheck.framework.common.CheckExecutionException;
import com.veldevel.ocp.service.precheck.framework.common.CheckFailedException;
import com.veldevel.ocp.service.precheck.framework.common.FailedCause;
import com.veldevel.ocp.service.sop.definition.SopTypeDefinition;

import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class SopTaskValidatorRegistry {

    public void validateIfPresent(SopTypeDefinition definition, SopTaskValidationContext context) {
        validate(definition::validate, context);
    }

    private void validate(Consumer<SopTaskValidationContext> validator, SopTaskValidationContext context) {
        try {
            validator.accept(context);
        } catch (CheckFailedException e) {
            throw convertCheckFailedException(e);
        } catch (CheckExecutionException e) {
            throw convertCheckExecutionException(e);
        }
    }

    private OcpException convertCheckFailedException(CheckFailedException exception) {
        // Only the first failed cause is reported and later ones are dropped; an empty cause list
        // leads to the COMMON_UNEXPECTED fallback.
        FailedCause cause = exception.getFailedCauses().stream()
                .findFirst()
                .orElse(null);
        // An error code whose type is not ErrorCodes is not converted and also falls back to
        // COMMON_UNEXPECTED.
        if (cause != null && cause.getErrorCode() instanceof ErrorCodes) {
            return ((ErrorCodes) cause.getErrorCode()).exception(cause.getErrorArgs());
        }
        return ErrorCodes.COMMON_UNEXPECTED.exception(exception.getMessage());
    }

    private OcpException convertCheckExecutionException(CheckExecutionException exception) {
        if (exception.getCause() instanceof OcpException) {
            return (OcpException) exception.getCause();
        }
        return ErrorCodes.COMMON_UNEXPECTED.exception(exception.getMessage());
    }

}

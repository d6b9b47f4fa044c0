/*
 * Per-credential validation outcome whose counts come from the hand-written setDetails, which
 * Lombok keeps instead of generating its own setter.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of validating a credential: one detail per connection made. Setting the details
 * counts them again, so the numbers always agree with the details.
 */
@Data
@NoArgsConstructor
public class ValidationResult {

    private Long credentialId;

    private AccessTargetType targetType;

    private int numberOfSuccess;

    private int numberOfFailure;

    private List<ValidationDetail> details = new ArrayList<>();

    /**
     * Routes through setDetails so the counts are correct from construction.
     */
    public ValidationResult(AccessTargetType targetType, List<ValidationDetail> details) {
        this.targetType = targetType;
        setDetails(details);
    }

    public static ValidationResult emptyResult(AccessTargetType targetType) {
        return new ValidationResult(targetType, new ArrayList<>());
    }

    public void setDetails(List<ValidationDetail> details) {
        this.details = details;
        int success = 0;
        // A null list is stored as it is, and both counts become zero.
        if (details != null) {
            for (ValidationDetail detail : details) {
                if (ConnectionResult.SUCCESS == detail.getConnectionResult()) {
                    success++;
                }
            }
        }
        this.numberOfSuccess = success;
        // Failures are every detail that is not SUCCESS, so a detail with a null result counts as
        // a failure; for example, 3 details with 1 success give 1 success and 2 failures.
        this.numberOfFailure = details == null ? 0 : details.size() - success;
    }
}

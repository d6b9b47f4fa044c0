/*
 * Summary of a credential batch validation: the pass and fail counts and the checked items.
 */
package com.veldevel.ocp.core.model.credential;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CredentialValidateResult {

    private int successCount;

    private int failedCount;

    private List<CredentialValidateItem> resultList = new ArrayList<>();

    /**
     * Zero counts and an empty, mutable list.
     */
    public static CredentialValidateResult empty() {
        return new CredentialValidateResult();
    }
}

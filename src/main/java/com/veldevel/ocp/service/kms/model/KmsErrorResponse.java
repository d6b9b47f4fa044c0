/*
 * Lombok data holder for a KMS error reply, built through its builder or either constructor.
 */
package com.veldevel.ocp.service.kms.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KmsErrorResponse {

    private boolean successful;
    private String message;
    /**
     * Boxed, so it stays null when no status is set.
     */
    private Integer status;
    private String requestId;
}

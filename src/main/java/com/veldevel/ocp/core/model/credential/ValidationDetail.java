/*
 * Record of one connection attempt: the target (id, VPC, address and port), whether it connected,
 * and a message; ValidationResult counts the SUCCESS entries among these.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.ConnectionResult;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The outcome of one connection made to validate a credential.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ValidationDetail {

    private Long vpcId;

    private Long targetId;

    private String ip;

    private Integer port;

    private ConnectionResult connectionResult;

    private String message;
}

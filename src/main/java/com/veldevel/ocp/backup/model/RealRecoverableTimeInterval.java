package com.veldevel.ocp.backup.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The times a tenant can be restored to from one recoverable section, both ends included.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RealRecoverableTimeInterval {
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}

package com.veldevel.ocp.backup.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One stretch a tenant can be restored in: a finished data backup set and the archived log that
 * follows it without a gap.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObRecoverableSectionItem {
    private Long backupSetId;
    private RealRecoverableTimeInterval realRecoverableTimeInterval;
}

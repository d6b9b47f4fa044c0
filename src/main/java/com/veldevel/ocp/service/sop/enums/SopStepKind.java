/*
 * Two kinds of SOP step: executable ones and confirmation ones.
 */
package com.veldevel.ocp.service.sop.enums;

public enum SopStepKind {
    EXECUTABLE,
    CONFIRMATION
}

/*
 * Possible states of an event: not yet finished, succeeded, or failed.
 */
package com.veldevel.ocp.core.constant.audit;

public enum EventStatus {
    UNFINISHED,
    SUCCESS,
    FAILED,
}

package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What an alarm sender reports back: whether the message went out, the receiver's message and
 * whatever code or data it returned.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpAlarmResp {

    private Boolean success;

    private String message;

    private Object data;
}

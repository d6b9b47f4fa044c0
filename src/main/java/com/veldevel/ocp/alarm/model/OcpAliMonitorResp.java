package com.veldevel.ocp.alarm.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The reply of the monitor message gateway: errCode 0 on success, and the reply text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OcpAliMonitorResp {

    private int errCode;

    private String errMsg;
}

package com.veldevel.ocp.alarm.model;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The JSON reply of the message gateway: success, the error text and any data.
 */
@Data
@NoArgsConstructor
public class OcpGoToneResp {

    private Boolean success;

    private String errorContext;

    private Object data;

    public OcpGoToneResp(Boolean success, String errorContext) {
        this.success = success;
        this.errorContext = errorContext;
    }
}

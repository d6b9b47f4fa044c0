/*
 * The auth block sent with CMDB requests: account, app, timestamp, signature.
 */
package com.veldevel.ocp.service.cmdb.model.request;

import lombok.Data;

@Data
@Deprecated(forRemoval = true)
public class AuthConfig {
    private String account;
    private String appName;
    private long timestamp;
    private String signature;
}

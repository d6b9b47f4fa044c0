package com.veldevel.ocp.service.integration.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A metrics server integration as created, updated, validated or switched. The password may come
 * encrypted; rawPassword holds it decrypted.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrometheusIntegrationParam {
    private String name;
    private String description;
    private String address;
    private String port;
    private String username;
    private String password;
    private String rawPassword;
    private boolean onlyCheckConnect;
    private Integer status;
    private String newAuthPd;
}

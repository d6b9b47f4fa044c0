/*
 * Carries the name, address, login and description a caller supplies for an ES integration.
 */
package com.veldevel.ocp.service.integration.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EsIntegrationParam {

    private String name;
    private String url;
    private String username;
    private String password;
    private String description;
}

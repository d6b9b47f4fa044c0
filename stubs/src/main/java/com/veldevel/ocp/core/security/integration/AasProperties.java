// Stand-in for the cloud account-service integration settings: only the user site domain.
package com.veldevel.ocp.core.security.integration;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class AasProperties {

    @Value("${ocp.iam.auth.apsara.aas.user-site-domain:}")
    private String userSiteDomain;
}

// Stand-in for the AkLess integration settings (no AkLess gateway here): only the switch.
package com.veldevel.ocp.core.security.integration.akless;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class AkLessProperties {

    @Value("${ocp.iam.auth.apsara.akless.enabled:false}")
    private boolean enabled;
}

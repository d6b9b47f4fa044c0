// Stand-in for the cloud access-management integration settings: only the region name.
package com.veldevel.ocp.core.security.integration;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Data
@Component
public class OamProperties {

    @Value("${ocp.iam.auth.apsara.oam.region-name:default}")
    private String regionName;
}

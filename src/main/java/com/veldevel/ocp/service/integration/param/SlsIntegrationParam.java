/*
 * Plain data holder for an integration's name, endpoint, region, project, access key pair and
 * description; Lombok generates accessors, equality, a builder and both constructors.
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
public class SlsIntegrationParam {

    private String name;
    private String endpoint;
    private String region;
    private String project;
    private String accessKey;
    private String accessSecret;
    private String description;
}

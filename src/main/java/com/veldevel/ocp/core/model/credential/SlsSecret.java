/*
 * Credential secret for a log service project: region, endpoint, project name and an access key
 * pair, with the secret half kept out of toString.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Access to a log service project.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SlsSecret {

    private String region;

    private String endpoint;

    private String project;

    private String accessKey;

    @MaskField
    @ToString.Exclude
    private String accessSecret;
}

/*
 * Request body giving the endpoint domain, region and access key pair that a host uses to test
 * whether it can reach object storage.
 */
package com.veldevel.ocp.executor.model.logservice.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object storage to reach from a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogServiceCheckStorageRequest {

    private String accessDomainName;

    private String region;

    private String accessKeyId;

    private String accessKeySecret;
}

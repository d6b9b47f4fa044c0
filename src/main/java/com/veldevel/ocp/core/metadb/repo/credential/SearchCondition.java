package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a credential search filters on; each type's store reads the fields it knows. Empty fields do
 * not filter. The resource type is the type searched.
 */
@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class SearchCondition {

    private AccessTargetType resourceType;

    private String keyword;

    private String clusterName;

    private String tenantName;

    private String username;

    private String keystore;

    private String url;

    private String region;

    private String endpoint;

    private String accessKey;

    private String kmsCmkId;

    private String kmsEndpoint;

    private String kmsProvider;

    private String kmsRegion;

    private String kmsAccessKeyId;

    private String kmsAccessKeySecretVersion;
}

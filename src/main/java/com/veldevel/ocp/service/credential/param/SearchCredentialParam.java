/*
 * Carries the filters for a credential search and maps them onto the repository's SearchCondition.
 * Callers fill it through the builder or through one of the static factories, then call
 * toSearchCondition to get the repository query. Each factory fixes the resource type, and some
 * also fix the tenant and user for that kind of target.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.SearchCondition;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 查询凭证请求
 *
 *
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Schema(description = "查询凭证请求")
public class SearchCredentialParam {

    private AccessTargetType resourceType;

    private String keyword;

    private String clusterName;

    private String tenantName;

    private String username;

    private String keystore;

    private String kmsCmkId;

    private String kmsEndpoint;

    private String kmsProvider;

    private String kmsRegion;

    private String kmsAccessKeyId;

    private String kmsAccessKeySecretVersion;

    /**
     * Passes every field through unchanged, null included, so any field the caller left unset
     * reaches SearchCondition as null.
     */
    public SearchCondition toSearchCondition() {
        return SearchCondition.builder()
                .resourceType(resourceType)
                .keyword(keyword)
                .clusterName(clusterName)
                .tenantName(tenantName)
                .username(username)
                .keystore(keystore)
                .kmsCmkId(kmsCmkId)
                .kmsEndpoint(kmsEndpoint)
                .kmsProvider(kmsProvider)
                .kmsRegion(kmsRegion)
                .kmsAccessKeySecretVersion(kmsAccessKeySecretVersion)
                .kmsAccessKeyId(kmsAccessKeyId)
                .build();
    }

    /**
     * OB lookup by cluster, tenant and user; the keyword, keystore and all KMS fields are left
     * unset.
     */
    public static SearchCredentialParam ob(String clusterName, String tenantName, String username) {
        return builder().resourceType(AccessTargetType.OB)
                .clusterName(clusterName)
                .tenantName(tenantName)
                .username(username)
                .build();
    }

    /**
     * Proxy credentials always use tenant "proxysys" and user "root", so only the cluster name
     * varies between calls.
     */
    public static SearchCredentialParam odp(String clusterName) {
        return builder().resourceType(AccessTargetType.OB_PROXY)
                .clusterName(clusterName)
                .tenantName("proxysys")
                .username("root")
                .build();
    }

    /**
     * Sets the tenant to an empty string rather than leaving it null, with the fixed user "admin".
     */
    public static SearchCredentialParam binlog(String clusterName) {
        return builder().resourceType(AccessTargetType.BINLOG_SERVICE)
                .clusterName(clusterName)
                .tenantName("")
                .username("admin")
                .build();
    }

    /**
     * Unlike the other factories, this one leaves the username unset and filters by cluster and
     * tenant only.
     */
    public static SearchCredentialParam keystore(String clusterName, String tenantName) {
        return builder().resourceType(AccessTargetType.KEYSTORE)
                .clusterName(clusterName)
                .tenantName(tenantName)
                .build();
    }
}

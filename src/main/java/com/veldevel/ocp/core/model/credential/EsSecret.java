/*
 * Credential secret for a search service reached by URL with a user and password; the password is
 * kept out of toString.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Access to an Elasticsearch/OpenSearch service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EsSecret {

    private String url;

    private String username;

    @MaskField
    @ToString.Exclude
    private String password;
}

package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A database user of a cluster, proxy or binlog service. The ids are not stored in the secret; they
 * come from the credential's access row or from a lookup.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObJdbcSecret {

    private Long clusterId;

    private Long tenantId;

    private String clusterName;

    private String tenantName;

    private String username;

    @MaskField
    @ToString.Exclude
    private String password;
}

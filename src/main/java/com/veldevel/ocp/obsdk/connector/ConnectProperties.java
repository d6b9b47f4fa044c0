package com.veldevel.ocp.obsdk.connector;

import com.veldevel.ocp.obsdk.enums.CompatibilityMode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.With;

/**
 * Everything needed to open a connection to a tenant of a cluster: where (one address, or a list of
 * servers), how (mode, VPC), and as whom.
 */
@Data
@With
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConnectProperties {

    private ConnectionMode connectionMode;
    private String address;
    private Integer port;
    private List<ObServerAddr> obsAddrList;
    private String clusterName;
    private Long obClusterId;
    private String tenantName;
    private String username;
    @ToString.Exclude
    private String password;
    private String database;
    private CompatibilityMode compatibilityMode;
    private Long vpcId;
}

package com.veldevel.ocp.executor.model.binlog.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A database to log in to from a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CheckBinlogMetaDBConnectivityRequest {

    private String host;

    private Integer port;

    private String user;

    private String password;
}

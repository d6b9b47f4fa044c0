package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A root server: its region, zone, address and RPC port.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RsInfo {

    private String region;

    private String zone;

    private String ip;

    private Integer port;
}

package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One socket: local and foreign address, status (e.g. LISTEN) and owning process.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NetStatInfo {

    private String localAddress;

    private String foreignAddress;

    private String status;

    private String process;
}

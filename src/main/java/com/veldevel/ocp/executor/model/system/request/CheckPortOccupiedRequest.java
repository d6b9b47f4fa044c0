package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Lists the sockets on a port.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckPortOccupiedRequest {

    private Integer port;
}

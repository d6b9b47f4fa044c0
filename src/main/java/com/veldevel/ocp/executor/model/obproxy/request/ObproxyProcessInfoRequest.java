package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Finds the process listening on the SQL port.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyProcessInfoRequest {

    private Integer sqlPort;
}

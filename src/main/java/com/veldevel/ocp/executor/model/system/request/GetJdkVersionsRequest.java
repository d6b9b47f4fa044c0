package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Asks a host for its JDK.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GetJdkVersionsRequest {

    private Long hostId;
}

/*
 * Holds a host's id, address and message for a failed object storage connection; Lombok generates
 * accessors and a builder.
 */
package com.veldevel.ocp.service.integration.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageConnectivityFailure {

    private Long hostId;

    private String hostAddress;

    private String message;
}

package com.veldevel.ocp.executor.model.logservice;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether a host reaches an object storage; the message says why not.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StorageConnectivityResult {

    private boolean success;

    private String message;
}

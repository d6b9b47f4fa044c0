/*
 * Result describing the proxy process found for a request: its pid and the folder it is installed
 * in.
 */
package com.veldevel.ocp.executor.model.obproxy;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The running proxy process.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObproxyProcessInfoResult {

    private Integer pid;

    private String installPath;
}

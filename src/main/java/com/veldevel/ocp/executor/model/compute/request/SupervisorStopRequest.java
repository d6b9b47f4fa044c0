/*
 * Request body naming one supervisord program to stop; Lombok generates its accessors, builder and
 * constructors.
 */
package com.veldevel.ocp.executor.model.compute.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stops a program run by supervisord.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupervisorStopRequest {

    private String processName;
}

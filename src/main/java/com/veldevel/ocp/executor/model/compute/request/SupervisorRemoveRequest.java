/*
 * Request body naming one supervisord program to remove; Lombok generates its accessors, builder
 * and both constructors.
 */
package com.veldevel.ocp.executor.model.compute.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Removes a program from supervisord.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupervisorRemoveRequest {

    private String processName;
}
